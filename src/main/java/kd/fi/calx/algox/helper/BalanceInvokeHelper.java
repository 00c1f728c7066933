/*
 * Runs the balance-update operation on cost-record ids and can wait for the asynchronous balance
 * update to finish. It can then write one cal_balance_updaterecord per cost-record entry, holding
 * its quantity and actual cost per cost sub-element. The public updateBalance picks
 * single-threaded or partitioned multi-threaded execution from a database parameter. Each
 * doUpdateBalance call builds a fresh OperateOption carrying a new bal_op_flag sequence value, and
 * the callers get these flags back so they can later pass them to waitingBalUpdate. Worker
 * failures are passed back to the calling thread through the "cal" app cache.
 */
package kd.fi.calx.algox.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bal.util.BalQuery;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * @Description: 核算引擎-原值更新帮助类
 */
public class BalanceInvokeHelper {

    private static final Log logger = LogFactory.getLog(BalanceInvokeHelper.class);

    /**
     * Appended right after the comma-terminated dimension list in the final select of
     * getCostRecords.
     */
    private String costElementFields = "costelement,costsubelement";

    /**
     * Uses the cal_costrecord_subentity entity and the "updatebal" operation, and does not wait
     * for completion.
     */
    public Set<String> updateBalance(Set<Long> idSet, BalanceSourceEnum sourceEnum) {
        return this.updateBalance("cal_costrecord_subentity", idSet, "updatebal",sourceEnum, false);
    }

    /**
     * Copies the list into a HashSet, so duplicate ids are processed once.
     */
    public Set<String> updateBalance(String entityNum, List<Long> idSet, String operName, BalanceSourceEnum sourceEnum) {
        return this.updateBalance(entityNum, new HashSet<>(idSet), operName,sourceEnum, false);
    }

    /**
     * Returns the bal_op_flag values of every batch run, and returns an empty set for empty input
     * without reading any parameter. The thread-count parameter is capped at 10, and a value of 1
     * or less runs everything in the calling thread.
     */
    public Set<String> updateBalance(String entityNum, Set<Long> idSet, String operName, BalanceSourceEnum sourceEnum, Boolean isWait) {
        Set<String> balUpdateOpFlags = new HashSet<>(16);
        if (idSet.isEmpty()) {
            return balUpdateOpFlags;
        }
        Integer updateBalThreadCount = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALX_UPDATE_BAL_THREAD_COUNT);
        updateBalThreadCount = updateBalThreadCount > 10 ? 10 : updateBalThreadCount;
        if (updateBalThreadCount <= 1) {
            balUpdateOpFlags.addAll(doUpdateBalance(entityNum, idSet, operName, sourceEnum, isWait));
        }else{
            balUpdateOpFlags.addAll(doUpdateBalanceMulThread(entityNum, idSet, operName, sourceEnum,updateBalThreadCount, isWait));
        }
        return balUpdateOpFlags;
    }

    /**
     * The ids are split into at most updateBalThreadCount batches of ceil(size/threads) ids, with
     * one pooled task per batch. For example, 25 ids and 10 threads give batSize 3, which yields 9
     * batches (eight of 3 and one of 1), so threadCount is 9. Results are merged under a lock,
     * errors are collected after all tasks finish, and they are then thrown as one exception.
     */
    private Set<String> doUpdateBalanceMulThread(String entityNum, Set<Long> idSet, String operName, BalanceSourceEnum sourceEnum,Integer updateBalThreadCount, Boolean isWait) {
        Set<String> balUpdateOpFlags = new HashSet<>(16);
        int batSize = idSet.size() / updateBalThreadCount;
        if (idSet.size() % updateBalThreadCount > 0) {
            batSize++;
        }
        IAppCache appCache = AppCache.get("cal");
        // A fresh id per call keeps the cache keys of concurrent invocations apart.
        String uniqueIdStr = String.valueOf(DB.genLongId(""));
        List<Set<Long>> batchList = new ArrayList<>(16);
        Lists.partition(Lists.newArrayList(idSet), batSize).forEach(list -> batchList.add(new HashSet<>(list)));
        int threadCount = batchList.size();
        logger.info("doUpdateBalanceMulThread-start-threadCount==>{}-batSize==>{}", threadCount, batSize);
        // Sized to the real batch count, not the configured thread count, so await returns once
        // every submitted task has counted down.
        CountDownLatch latch = new CountDownLatch(threadCount);
        for (int i = 0; i < batchList.size(); i++) {
            String batchIndex = String.valueOf(i);
            Set<Long> curBillIds = batchList.get(i);
            MaccThreadHelper.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Set<String> opFlags = doUpdateBalance(entityNum, curBillIds, operName, sourceEnum, isWait);
                        // 多个线程共用结果集合，需同步写入
                        synchronized (balUpdateOpFlags) {
                            balUpdateOpFlags.addAll(opFlags);
                        }
                    }catch (Throwable e){
                        // A throw inside a pooled task does not reach the caller, so the stack
                        // trace is stored in the cache for 21600 seconds under this call's key and
                        // batch index. The finally block still counts down, so the waiting thread
                        // is released.
                        logger.error("doUpdateBalanceMulThread-error-MaccThreadHelper",e);
                        String errMsg = ExceptionUtils.getExceptionStackTraceMessage(new Exception(e));
                        String balMulThreadCacheKey = getBalMulThreadCacheKey(uniqueIdStr, batchIndex);
                        // 把错误信息放入缓存，以便后面处理
                        appCache.put(balMulThreadCacheKey, errMsg, 60 * 60 * 6);
                        throw new KDBizException(e.getMessage());
                    }finally {
                        latch.countDown();
                    }
                }
            }, MaccTaskType.CAL_BAL_RECAL_HANDLE, RequestContext.get());
        }

        try {
            latch.await();
        } catch (Throwable e) {
            logger.error("doUpdateBalanceMulThread -error", e);
            throw new KDBizException(e.getMessage());
        }

        // Each batch's cache entry is read and removed, and the messages are joined with their
        // batch index. One or more failed batches make the whole call throw after the other
        // batches have already run.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < batchList.size(); i++) {
            String batchIndex = String.valueOf(i);
            String balMulThreadCacheKey = getBalMulThreadCacheKey(uniqueIdStr, batchIndex);
            String errorMsg = appCache.get(balMulThreadCacheKey, String.class);
            if (StringUtils.isNotEmpty(errorMsg)) {
                appCache.remove(balMulThreadCacheKey);
                sb.append("index：").append(batchIndex).append("\r\n");
                sb.append(errorMsg).append("\r\n");
            }
        }
        if(sb.length()>0){
            throw new KDBizException(sb.toString());
        }
        logger.info("doUpdateBalanceMulThread-end");
        return balUpdateOpFlags;
    }

    // 获取原值更新-多线程处理缓存的key
    private String getBalMulThreadCacheKey(String uniqueIdStr, String batchIndex) {
        return "calxupdatebalmulthread-" + uniqueIdStr + "_" + batchIndex;
    }

    /**
     * Executes the operation on all ids in one call, optionally blocks until the balance table
     * reports that this call's bal_op_flag is complete, and then writes the update records. The
     * returned set always holds exactly this call's flag.
     */
    private Set<String> doUpdateBalance(String entityNum, Set<Long> idSet, String operName, BalanceSourceEnum sourceEnum, Boolean isWait) {
        long startTime = System.currentTimeMillis();
        logger.info("doUpdateBalance-start-idSetSize==>{}", idSet.size());
        Set<String> balUpdateOpFlags = new HashSet<>(16);
        // 构建操作选项
        OperateOption option = this.builderOperateOption();
        try (AlgoContext context = Algo.newContext()) {
            OperationServiceHelper.executeOperate(operName, entityNum, idSet.toArray(), option);
            if(isWait){
                // getVariableValue yields a single String, so this resolves to the private
                // per-flag overload rather than the Set version.
                this.waitingBalUpdate("cal_bal", option.getVariableValue("bal_op_flag"));
            }
            logger.info("doUpdateBalance-updatebal-end-userTime==>{}ms"
                    ,(System.currentTimeMillis() - startTime));
            // Resets the timer so that the next log line measures only the record-writing step.
            startTime =  TimeServiceHelper.now().getTime();
            this.addBalanceUpdateRecord(entityNum, idSet, sourceEnum);
            logger.info("doUpdateBalance-addBalanceUpdateRecord-end-userTime==>{}ms"
                    ,(System.currentTimeMillis() - startTime));
        }
        balUpdateOpFlags.add(option.getVariableValue("bal_op_flag"));
        logger.info("doUpdateBalance-end-idSetSize==>{}", idSet.size());
        return balUpdateOpFlags;
    }


    /**
     * @Description: 生成余额更新记录
     */
    private void addBalanceUpdateRecord(String entityNum, Set<Long> idSet, BalanceSourceEnum sourceEnum) {
        if(!"cal_costrecord_subentity".equalsIgnoreCase(entityNum) && !"cal_costrecord".equalsIgnoreCase(entityNum)){
            return;
        }
        List<String> dimFieldSet = new ArrayList<>();
        String dimFields = "";
        StringBuilder costRecordAliasSelectsFields = new StringBuilder();
        Boolean  saveBalRecord = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SAVE_BAL_RECORD);
        if (!saveBalRecord){
            return;
        }
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition[]{new ShardingHintContext.ShardingHintCondition("fid", FilterType.in_range, idSet)})) {
            ctx.set();
            dimFields = this.init(dimFieldSet, costRecordAliasSelectsFields);
            DataSet costRecords = this.getCostRecords(idSet, dimFields, costRecordAliasSelectsFields, dimFieldSet);
            createBalanceRecord4CostRecord(costRecords, sourceEnum, dimFieldSet);
        }catch(Exception e){
            logger.info("新余额模型生成存货成本日志发生异常==>{}",e);
            throw e;
        }
    }

    /**
     * Groups consecutive rows by entryid: a row whose entryid differs from the previous row's
     * starts a new header record, and every row adds one entryentity line. The header's actualcost
     * is the sum of the lines' in- or out-actual cost; for example, detail rows of 10 and 5 give
     * 15. baseqty is taken from the first row of the entry.
     */
    private void createBalanceRecord4CostRecord(DataSet recordset, BalanceSourceEnum source, List<String> dimFieldSet){
        Long entryid = null;
        DynamicObject updateRecord = null;
        List<DynamicObject> recordList = new LinkedList<>();
        String userId = RequestContext.get().getUserId();
        Date date = new Date();
        int batchSize = 100000;
        // Unless movestd_write_costlog is true, rows with account type C, D or E are skipped
        // entirely and produce no record.
        boolean isWriteLog = CalDbParamServiceHelper.getBoolean("movestd_write_costlog");
        while (recordset.hasNext()) {
            Row row = recordset.next();
            String acctype = row.getString("acctype");
            if (!isWriteLog && ("C".equals(acctype) || "E".equals(acctype) || "D".equals(acctype))){
                continue;
            }
            if (!row.getLong("entryid").equals(entryid)) {
                entryid = row.getLong("entryid");
                updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");
                updateRecord.set("billno", row.get("billno"));
                updateRecord.set("billentity", "cal_costrecord_subentity");
                updateRecord.set("period", row.get("periodid"));
                updateRecord.set("inorout", row.get("calbilltype"));
                updateRecord.set("billid", row.get("id"));
                updateRecord.set("billentryid", row.get("entryid"));
                updateRecord.set("user", userId);
                updateRecord.set("actualcost", BigDecimal.ZERO);
                BigDecimal baseqty = null;
                if("IN".equals(updateRecord.getString("inorout"))){
                    baseqty = row.getBigDecimal("inbaseqty");
                }else{
                    baseqty= row.getBigDecimal("outbaseqty");
                }
                updateRecord.set("baseqty", baseqty);
                updateRecord.set("source", source.getValue());
                updateRecord.set("updatetime", date);
                for(String field:dimFieldSet){
                    updateRecord.set(field,row.get(field));
                }
                // The buffer is flushed only when a new entry starts, so every record already
                // buffered has received all its detail lines. The current record is added after
                // the flush and is completed by the rows that follow.
                if(recordList.size()>=batchSize) {
                    SaveServiceHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
                    recordList.clear();
                }
                recordList.add(updateRecord);
            }

            if (updateRecord == null) {
                return;
            }

            DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();
            entry.set("costsubelement", row.getLong("costsubelement"));
            BigDecimal subactualcost = null;
            if("IN".equals(updateRecord.getString("inorout"))){
                subactualcost = row.getBigDecimal("inactualcost");
            }else{
                subactualcost= row.getBigDecimal("outactualcost");
            }
            entry.set("subactualcost", subactualcost);
            updateRecord.set("actualcost", updateRecord.getBigDecimal("actualcost").add(subactualcost));
        }

        // Saves whatever remains, including the last record, which may be smaller than a full
        // batch.
        if (!recordList.isEmpty()) {
            SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Reads header and entry fields for the ids, collects their entry ids, reads the matching cost
     * detail rows, and inner-joins them on entryid, so entries without detail rows drop out and
     * there is one row per detail. The second select derives in/out quantities and costs from
     * calbilltype and account type.
     */
    private DataSet getCostRecords(Set<Long> idSet, String dimFields,
                                   StringBuilder costRecordAliasSelectsFields,List<String> dimFieldSet){
        logger.info("BalanceCalculatorNew-开始查询成本记录：" + System.currentTimeMillis());
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "id,billno,bizdate,period as periodid,period.periodyear as year,period.periodnumber as month,"
                        + "calbilltype,costaccount.calsystem as calsystem,costaccount.calorg as calorg,"
                        + "costaccount.calpolicy as calpolicy,entry.id as entryid,"
                        + costRecordAliasSelectsFields
                        + "costaccount.enablestandardcost as enablestd,entry.accounttype as acctype,"
                        + "entry.baseunit as baseunit,entry.baseqty as baseqty,entry.calrange as calrange,"
                        + "entry.caldimension caldimension,invscheme.isforwardamount as isinvschecal,entry.invtype.isforwardamount as isinvtypecal",
                new QFilter("id", QCP.in, idSet).toArray(),null);
        Set<Long> entryIds = new HashSet<>();
        DataSet entryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord","entry.id as entryid",new QFilter("id", QCP.in, idSet).toArray(),null);
        for(Row row:entryDataSet){
            entryIds.add(row.getLong("entryid"));
        }
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_detail",
                "id,entryid,costelement,costsubelement,standardcost,actualcost",new QFilter("entryid", QCP.in, entryIds).toArray(), null);

        DataSet joinDataSet = dataSet.join(detailDataSet, JoinType.INNER).on("entryid", "entryid")
                .select(ArrayUtils.concatAll(
                                new String[]{"id", "billno", "bizdate", "periodid", "year", "month",
                                        "calbilltype", "calsystem", "calorg", "calpolicy", "entryid",
                                        "baseunit", "baseqty","acctype","enablestd", "calrange", "caldimension",
                                        "isinvschecal","isinvtypecal"},
                                new String[][] { dimFieldSet.toArray(new String[] {}) }),
                        new String[] { "id as detailid", "costelement",
                                "costsubelement", "standardcost",
                                "actualcost" })
                .finish();
        // Derived columns follow the CASE rules. For example, an IN row with acctype D and both
        // forward flags true gets inactualcost = standardcost and outactualcost = 0. An OUT row
        // with acctype other than D gets outactualcost = actualcost and inbaseqty = 0. The
        // cost-difference columns are fixed at 0.
        joinDataSet = joinDataSet
                .select("id,billno,bizdate,periodid,year,month,calbilltype,calsystem,calorg,calpolicy,entryid,baseunit,baseqty,detailid,acctype,enablestd,calrange,caldimension,"+dimFields+costElementFields
                                + ",standardcost as standardcost,actualcost as actualcost,"
                                + "case when calbilltype = 'IN' then baseqty else 0 end as inbaseqty,"
                                + "case when calbilltype = 'IN' and (enablestd = TRUE or acctype = 'D') then standardcost else 0 end as instandardcost,"
                                + "case when (calbilltype = 'IN' and acctype <> 'D') then actualcost when (calbilltype = 'IN' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as inactualcost,"
                                + "case when calbilltype = 'IN' then 0 else baseqty end as outbaseqty,"
                                + "case when calbilltype = 'IN' or (enablestd = FALSE and acctype <> 'D') then 0 else standardcost end as outstandardcost,"
                                + "case when calbilltype = 'IN' then 0 when (calbilltype = 'OUT' and acctype <> 'D') then actualcost when (calbilltype = 'OUT' and (acctype = 'D' and isinvschecal and isinvtypecal)) then standardcost else 0 end as outactualcost,"
                                + "0 as incostdiff,"
                                + "0 as outcostdiff");
        return joinDataSet;
    }

    /**
     * Fills the dimension list and the aliased select text only when they are empty, so repeated
     * calls on the same objects add nothing twice. It returns the dimension names each followed by
     * a comma, for example "costaccount,storageorgunit,...,profitcenter,", which is prepended to
     * costElementFields.
     */
    private String init( List<String> dimFieldSet, StringBuilder costRecordAliasSelectsFields){
        if (dimFieldSet.isEmpty()) {
            dimFieldSet.add("costaccount");
            dimFieldSet.add("storageorgunit");

            dimFieldSet.add("ownertype");
            dimFieldSet.add("owner");
            dimFieldSet.add("material");
            dimFieldSet.add("assist");
            dimFieldSet.add("lot");

            dimFieldSet.add("warehouse");
            dimFieldSet.add("location");
            dimFieldSet.add("invtype");
            dimFieldSet.add("invstatus");
            dimFieldSet.add("project");

            dimFieldSet.add("mversion");
            dimFieldSet.add("configuredcode");
            dimFieldSet.add("tracknumber");
            dimFieldSet.add("wbs");
            dimFieldSet.add("profitcenter");
        }
        if(costRecordAliasSelectsFields.length()==0){
            costRecordAliasSelectsFields.append("costaccount as costaccount,storageorgunit as storageorgunit,entry.ownertype as ownertype,"
                    + "entry.owner as owner,entry.material as material,entry.assist as assist,entry.lot as lot,"
                    + "entry.warehouse as warehouse,entry.location as location,entry.invtype as invtype,entry.invstatus as invstatus,"
                    + "entry.project as project,entry.mversion as mversion,entry.configuredcode as configuredcode,entry.tracknumber as tracknumber,"
                    + "entry.wbs as wbs,entry.profitcenter as profitcenter,");
        }
        StringBuilder tmpDimFields = new StringBuilder();
        for(String dimField:dimFieldSet){
            tmpDimFields.append(dimField).append(",");
        }
        return tmpDimFields.toString();
    }

    /**
     * 构建操作选项
     */
    private OperateOption builderOperateOption() {
        // The wait interval and timeout variables are set only when calx_bal_waittype_timeout is
        // positive. Otherwise the option carries only the operation flag.
        OperateOption option = OperateOption.create();
        Integer balWaitTimeout = CalDbParamServiceHelper.getInteger("calx_bal_waittype_timeout");
        if (balWaitTimeout > 0) {
            option.setVariableValue("bal_waittype_interval", "600");
            option.setVariableValue("bal_waittype_timeout", String.valueOf(balWaitTimeout));
        }

        // A new sequence value per call gives each operation its own bal_op_flag, which is the key
        // that waitingBalUpdate later polls for.
        Integer intSeq = GlobalIntSequenceHelper.nextVal();
        option.setVariableValue("bal_op_flag", intSeq.toString());
        return option;
    }

    /**
     * 更新操作等待
     *
     * @param intSeqs 更新操作标识
     */
    public void waitingBalUpdate(String balEntityNum, Set<String> intSeqs) {
        // Null or empty input returns at once, and the flags are otherwise waited on one after
        // another.
        if (intSeqs == null || intSeqs.isEmpty()) {
            return;
        }
        for (String intSeq : intSeqs) {
            waitingBalUpdate(balEntityNum, intSeq);
        }
    }
    /**
     * Polls BalQuery once per second until the update identified by the numeric flag is complete,
     * or until bal_update_wait minutes have passed. For example, 5 gives 300000 ms. On timeout it
     * returns normally without signalling that the update is unfinished. An interruption is
     * rethrown as a RuntimeException.
     */
    private void waitingBalUpdate(String balEntityNum, String opFlag) {
        Integer opFlagInt = Integer.valueOf(opFlag);
        DBRoute dbRoute = new DBRoute("cal");
        BalanceTB balTb = BalanceTB.getBalanceTB(balEntityNum);
        int timeoutMinutes = CalDbParamServiceHelper.getInteger("bal_update_wait");
        long startTime = System.currentTimeMillis();
        long timeoutMillis = timeoutMinutes * 60 * 1000L;
        while (true) {
            Boolean isCompleted = BalQuery.isUpdateComplete(balTb, dbRoute, opFlagInt);
            if (isCompleted) {
                return;
            }
            if (System.currentTimeMillis() - startTime > timeoutMillis) {
                return;
            }
            try {
                Thread.sleep(1000); // 1 second
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
