/*
 * Runs as a scheduled job that scans calculation main tasks started within a recent window
 * (default 24 hours) whose status is B or F, and settles each one by the state of its subtasks.
 * Main tasks with no subtask outside statuses A and E first get any pending balance update
 * replayed by updateCalBalance. Those not reported as failed are then saved as finished, have
 * their sync locks released through releaseLock, and get a data-check job from sendDataCheckJob
 * when check item "E" is set. Main tasks that still have an unsuccessful subtask are re-dispatched
 * as restart jobs carrying their original params plus the timeout and retry settings this job
 * received. A main task whose balance replay fails is left unsaved, so a later run selects it
 * again.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalculateParamHelper;
import kd.fi.calx.algox.helper.StopSyncSettingModifyHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 出库成本核算后台定时任务，对超时提交或未提交的，自动检测并重新提交
 *
 */
public class CalculateOutTimedTask extends AbstractTask {
    /**
     * Keys read from the job parameter map. Only the hour value is parsed; times and the two
     * timeout values pass unchanged as strings into each restart job.
     */
    private String HOUR_PARAM = "hour";//检测时间段,配置的小时前的数据之后的运行数据
    private String TIMES_PARAM = "times";
    private String WAITTIMEOUTMIN_PARAM = "waitTimeOutMins";
    private String RUNTIMEOUTMIN_PARAM = "runTimeOutMins";
    /**
     * Read once when the task object is built. updateCalBalance multiplies it by the thread-count
     * parameter to size each balance-update batch.
     */
    private Integer BALUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);//批量余额更新的大小
    private static final Log logger = LogFactory.getLog(CalculateOutTimedTask.class);
    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException{
        DataSet subTasks = null;
        // The default of 24 applies when the map is null or "hour" is empty. A non-numeric value
        // throws NumberFormatException before the try block, so it is not wrapped in
        // KDBizException.
        int hour = 24;
        String waitTimeOutMinStr = null;
        String runTimeOutMinStr = null;
        String timesStr = null;
        if(map != null) {
            waitTimeOutMinStr = (String)map.get(WAITTIMEOUTMIN_PARAM);
            runTimeOutMinStr = (String)map.get(RUNTIMEOUTMIN_PARAM);
            timesStr = (String)map.get(TIMES_PARAM);
            String hourStr = (String)map.get(HOUR_PARAM);
            if(!StringUtils.isEmpty(hourStr)){
                hour = Integer.parseInt(hourStr);
            }
        }
        try{
            Calendar now = Calendar.getInstance();
            // Calendar is lenient by default, so going below zero rolls into earlier days: at
            // 10:00 with hour 24, 10-24 = -14 resolves to 10:00 on the previous day.
            now.set(Calendar.HOUR_OF_DAY,now.get(Calendar.HOUR_OF_DAY)-hour);
            // 检测提交时间处于默认24小时以内的主任务
            QFilter mainTaskFilter = new QFilter("ismaintask","=","1");
            mainTaskFilter.and("starttime",">",now.getTime());
            mainTaskFilter.and("status","in",new HashSet<>(Arrays.asList("B","F")));
            mainTaskFilter.and("tasktype","=","A");
            DynamicObject[] allMainTasks = BusinessDataServiceHelper.load("cal_task",
                    "id,calnumber,creator,status,endtime,params_tag,resultparams_tag", mainTaskFilter.toArray());


            // Returns before any subtask query, so finally sees subTasks as null.
            if(allMainTasks == null || allMainTasks.length == 0){
                return;
            }

            // Both maps are keyed by calnumber, so if two loaded main tasks share a calnumber, the
            // later one overwrites the earlier.
            Map<String, DynamicObject> allMainTaskMap = new HashMap<>(16);
            Map<String, String> calNumberParamMap = new HashMap<>(16);
            for(DynamicObject info : allMainTasks){
                String calNumber = info.getString("calnumber");
                String params = info.getString("params_tag");
                calNumberParamMap.put(calNumber,params);
                allMainTaskMap.put(calNumber,info);
            }

            //获取主任务执行中或未提交或提交失败的任务
            QFilter subTaskFilter = new QFilter("ismaintask","=","0");
            subTaskFilter.and("status","!=","A");//成功
            subTaskFilter.and("status","!=","E");//部分成功
            subTaskFilter.and("calnumber","in",allMainTaskMap.keySet());
            subTaskFilter.and("tasktype","=","A");

            // groupBy on calnumber collapses the unsuccessful subtasks to one row per main task
            // number.
            subTasks = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_task",
                    "calnumber", subTaskFilter.toArray(), null)
                    .groupBy(new String[] { "calnumber" }).finish();
            //获得未成功的任务
            Set<String> notSuccessCalNums = new HashSet<>(16);
            for(Row row : subTasks){
                String calNumber = row.getString("calnumber");
                // After this loop, allMainTaskMap holds only main tasks with no subtask outside A
                // and E, including main tasks that have no subtasks at all. Its keys never overlap
                // notSuccessCalNums.
                allMainTaskMap.remove(calNumber);//移除
                notSuccessCalNums.add(calNumber);
            }

            // 释放核算组织锁，更新意外结束的主任务状态
            Set<String> failCalNums = updateCalBalance(allMainTaskMap);
            Set<DynamicObject> successMainInfos = new HashSet<>(4);
            for(DynamicObject info : allMainTaskMap.values()){
                String calnumber = info.getString("calnumber");
                String status = info.getString("status");
                if(failCalNums.contains(calnumber)){//余额更新异常
                    continue;
                }
                // Status F ends as E, and the other selected status (B) ends as A. endtime is
                // stamped with the server time.
                if("F".equals(status)){
                    info.set("status","E");
                }else{
                    info.set("status","A");
                }
                info.set("endtime",TimeServiceHelper.now());
                successMainInfos.add(info);
            }

             if(!successMainInfos.isEmpty()){
                 // All statuses are saved in one call before any lock release or check job, so
                 // later failures in this loop leave the tasks already recorded as finished.
                 SaveServiceHelper.save(successMainInfos.toArray(new DynamicObject[0]));
                 for(DynamicObject info : successMainInfos){
                     String params = info.getString("params_tag");
                     CalCulateOutParams originParam = (CalCulateOutParams) JSONUtils.cast(params, CalCulateOutParams.class);
                     // 主任务完成后释放同步锁
                     try {
                         Map<String, Integer> runningModeMap = originParam.getRunningModeMap();
                         CalOutDataRangeHolder holder = new CalOutDataRangeHolder(originParam);
                         releaseLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
                     }catch (Exception excep){
                         logger.error("出库核算后台任务启动服务异常",excep);
                     }
                     // 核算后数据检查任务启动
                     if(originParam.getCheckItems().get("E") != null){ // 勾选了核算后数据检查项
                         // The check job is dispatched with the main task id, its calnumber for
                         // the job name, its creator as the runner, and "B" as the check task
                         // type.
                         Long mainTaskId = info.getLong("id");
                         String timestamp = info.getString("calnumber");
                         Long creatorId = info.getLong("creator_id");
                         sendDataCheckJob(originParam,timestamp,mainTaskId,creatorId,"B");
                     }
                 }

             }

            // 重新提交未成功的主任务
            for(String calnumber : notSuccessCalNums){
                // isReStart and isTimedTask mark the restart run. params is the main task's
                // original params_tag, looked up by calnumber.
                Map<String,Object> jobParams = new HashMap<>();
                jobParams.put("isReStart","true");
                jobParams.put("isTimedTask","true");
                jobParams.put("calnumber",calnumber);
                jobParams.put(TIMES_PARAM,timesStr);
                jobParams.put(WAITTIMEOUTMIN_PARAM,waitTimeOutMinStr);
                jobParams.put(RUNTIMEOUTMIN_PARAM,runTimeOutMinStr);
                jobParams.put("params",calNumberParamMap.get(calnumber));
                JobInfo job = new JobInfo();
                String OpName = ResManager.loadKDString("出库核算主任务定时重启“%1$s”，操作人“%2$s”。","CalculateOutCostPlugin_24", "fi-calx-algox", new Object[0]);
                // The job name and runner come from the current request's user, not from the main
                // task's creator, unlike the job built in sendDataCheckJob.
                OpName = String.format(OpName,calnumber, RequestContext.get().getUserName());
                job.setName(OpName);
                job.setTaskDefineId("2TEFFDM0LS74");
                job.setJobType(CalculateParamHelper.getJobType());
                job.setParams(jobParams);
                job.setAppId("calx");
                job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutPartitionTask");
                job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
                job.setRunByLang(Lang.get());
                JobClient.dispatch(job);
            }

        } catch (Throwable e){
            logger.error("出库核算定时任务出现异常",e);
            throw new KDBizException(e,new ErrorCode("",""));
        } finally {
            if(subTasks != null){
                subTasks.close();
            }
        }

    }

    /**
     * 异常结束未更新余额的主任务余额补充更新
     * @param allMainTaskMap
     * @return 更新异常的任务编号
     * @throws IOException
     */
    private Set<String> updateCalBalance(Map<String, DynamicObject> allMainTaskMap) throws IOException {
        // Under the old balance model nothing is replayed and no calnumber counts as failed, so
        // execute finishes every candidate main task.
        if(!CalBalanceModelHelper.isNewBalance()) {
            return Collections.emptySet();
        }
        Map<String, Set<Long>> calNumberCostAccountIds = new HashMap<>(16);
        Map<String, Set<Long>> calNumberBillIdsMap = new HashMap<>(16);
        Set<String> updateBalCalNums = new HashSet<>(16);
        Set<String> firstUpBalCalNums = new HashSet<>(4);
        for(Map.Entry<String, DynamicObject> calNumberMainTaskEntry : allMainTaskMap.entrySet()) {
            DynamicObject mainTaskInfo = calNumberMainTaskEntry.getValue();
            String params = mainTaskInfo.getString("params_tag");
            String resultparams_tag = mainTaskInfo.getString("resultparams_tag");
            CalCulateOutParams originParam = (CalCulateOutParams) JSONUtils.cast(params, CalCulateOutParams.class);
            // 无需在结束时更新余额的任务跳过
            if (!originParam.isUpdateBalAtEnd()) {
                continue;
            }
            updateBalCalNums.add(calNumberMainTaskEntry.getKey());
            for(CalCulateOutParamEntry paramEntry : originParam.getEntrys().values()) {
                // These ids later scope the sharding hint on t_cal_bal. A task whose params have
                // no entries gets no key here, so the update loop skips it even though
                // updateBalCalNums lists it.
                Set<Long> accountIds = calNumberCostAccountIds.computeIfAbsent(calNumberMainTaskEntry.getKey(), k -> new HashSet<>(16));
                accountIds.add(paramEntry.getCostAccountId());
            }
            // A non-empty value on the main task is what this method writes for failed bills (see
            // the batch update at the end), so only those bills are retried. An empty value means
            // the ids are collected from successful subtasks.
            if(StringUtils.isNotEmpty(resultparams_tag)) {
                Set resultIds = (Set) JSONUtils.cast(resultparams_tag, Set.class);
                Set<Long> billIds = calNumberBillIdsMap.computeIfAbsent(mainTaskInfo.getString("calnumber"), k -> new HashSet<>(16));
                billIds.addAll(resultIds);
            } else {
                firstUpBalCalNums.add(mainTaskInfo.getString("calnumber"));
            }
        }

        if(updateBalCalNums.isEmpty()) {
            return Collections.emptySet();
        }

        // 获取已成功的子任务需要处理的单据
        if(!firstUpBalCalNums.isEmpty()) {
            QFilter subTaskFilter = new QFilter("ismaintask","=","0");
            subTaskFilter.and("status","=","A");//已成功
            subTaskFilter.and("calnumber","in", firstUpBalCalNums);
            subTaskFilter.and("tasktype","=","A");
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_task",
                    "calnumber,resultparams_tag", subTaskFilter.toArray(), null)){
                for(Row row : dataSet){
                    String str = row.getString("resultparams_tag");
                    if(StringUtils.isEmpty(str)) {
                        continue;
                    }
                    Set resultIds = (Set) JSONUtils.cast(str, Set.class);
                    Set<Long> billIds = calNumberBillIdsMap.computeIfAbsent(row.getString("calnumber"), k -> new HashSet<>(16));
                    billIds.addAll(resultIds);
                }
            }

        }

        Set<String> failCalNums = new HashSet<>(4);
        Set<String> calNumberCostAccountIdSet = calNumberCostAccountIds.keySet();
        List<Object[]> updateMainTaskFailIdParams = new ArrayList<>(4);
        logger.info("余额更新共" + calNumberCostAccountIdSet.size() + "个主任务,包含任务号" + calNumberCostAccountIdSet);
        Set<String> balUpdateOpFlags = new HashSet<>(16);
        // 逐个主任务分批更新余额
        for(Map.Entry<String, Set<Long>> calNumberCostAccountIdsEntry : calNumberCostAccountIds.entrySet()) {
            String calNumber = calNumberCostAccountIdsEntry.getKey();
            Set<Long> billIds = calNumberBillIdsMap.get(calNumber);

            // With no bill ids there is nothing to update, and the calnumber is not reported as
            // failed.
            if(billIds == null || billIds.isEmpty()) {
                continue;
            }
            Integer THREAD_COUNT = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALX_UPDATE_BAL_THREAD_COUNT);
            // The batch limit is BALUPDATE_BATCHSIZE times THREAD_COUNT; for example, 500 and 4
            // give 2000.
            Set<Long> partSet = new HashSet<>(BALUPDATE_BATCHSIZE * THREAD_COUNT);
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_bal",
                    new ShardingHintContext.ShardingHintCondition(CalculateOutTimedTask.FCOSTACCOUNTID, FilterType.in_range, calNumberCostAccountIdsEntry.getValue()))) {

                // Activates the hint that limits t_cal_bal access to this task's cost account ids
                // until the try block closes.
                ctx.set();
                logger.info("余额更新任务号" + calNumber + "共" + billIds.size()/(BALUPDATE_BATCHSIZE*THREAD_COUNT) + "批单据");
                int i = 0;
                Set<Long> failBillIds = new HashSet<>(4);
                for(Long id : billIds) {
                    // Elements cast from JSON are not guaranteed to be Long at runtime. Going
                    // through toString turns any whole-number element into a Long.
                    partSet.add(Long.valueOf(id.toString()));
                    // A batch is sent once it grows past the limit, so with a limit of 2000 each
                    // full batch carries 2001 ids. The remainder is sent after the loop.
                    if(partSet.size() > BALUPDATE_BATCHSIZE * THREAD_COUNT) {
                        logger.info("余额更新任务号" + calNumber + "第" + i++ + "批");
                        try {
                            // Each batch runs in its own new transaction, so a failing batch
                            // affects only itself: its ids are recorded as failed and later
                            // batches still run.
                            try (TXHandle tx = TX.requiresNew()) {
                                balUpdateOpFlags.addAll(new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST));
                            }
                        } catch (Exception ex) {
                            failBillIds.addAll(partSet);
                            logger.error("calculateout-updatebal-error", ex);
                        }
                        partSet.clear();
                    }
                }

                // Sends the leftover ids, at most the limit, under the same per-batch failure
                // handling.
                if(!partSet.isEmpty()) {
                    try {
                        try (TXHandle tx = TX.requiresNew()) {
                            balUpdateOpFlags.addAll(new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST));
                        }
                    } catch (Exception ex) {
                        failBillIds.addAll(partSet);
                        logger.error("calculateout-updatebal-error", ex);
                    }
                }
                if(!failBillIds.isEmpty()) {
                    // The failed ids become the main task's new resultparams_tag, so the next run
                    // retries only those bills.
                    updateMainTaskFailIdParams.add(new Object[]{ JSONUtils.toString(failBillIds), calNumber });
                    failCalNums.add(calNumber);
                }
            }
        }

        // 等待余额更新成功
        new BalanceInvokeHelper().waitingBalUpdate(CalculateOutTimedTask.CAL_BAL_TABLE, balUpdateOpFlags);

        if(!updateMainTaskFailIdParams.isEmpty()) {
            // Only the main task row of each failed calnumber is updated, all in one batch.
            DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_task set fresultparams_tag = ? where fcalnumber = ?  and fismaintask = '1' ", updateMainTaskFailIdParams);
        }
        return failCalNums;
    }

    /**
     * 释放核算组织的同步锁
     * @param runningModeMap
     * @param calOrgIdSet
     */
    private void releaseLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
        // Each account type whose running mode is non-zero gets modifySetting called for all given
        // orgs with false as the last argument. A type whose mode is 0 is left untouched.
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), false);
        }
        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0) {
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), false);
        }
    }

    /**
     * 校验数据检查任务开启
     *
     * @param originParam
     * @param timestamp
     * @param mainTaskId
     * @param creatorId
     * @param checkTaskType
     */
    private void sendDataCheckJob(CalCulateOutParams originParam, String timestamp, Long mainTaskId,Long creatorId,String checkTaskType) {
        // Serialization failure of the params surfaces as KDBizException carrying only the
        // message.
        Map<String,Object> jobParams = new HashMap<>();
        try {
            jobParams.put("params",JSONUtils.toString(originParam));
            jobParams.put("maintaskid",mainTaskId);
            jobParams.put("checktasktype",checkTaskType);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        JobInfo job = new JobInfo();
        String OpName = ResManager.loadKDString("出库核算主任务“%1$s”调用出库核算（后）检查，操作人“%2$s”。","CalculateOutCostPlugin_25", "fi-calx-algox", new Object[0]);
        OpName = String.format(OpName,timestamp, RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId("2TEFJ=VTERCM");
        job.setJobType(CalculateParamHelper.getJobType());
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutDataCheckTask");
        // Runs as the passed creator id, while the job name shows the current request user.
        job.setRunByUserId(creatorId);
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);
    }

    /**
     * CAL_BAL_TABLE names the balance entity waited on after the updates. FCOSTACCOUNTID is the
     * column used in the t_cal_bal sharding hint.
     */
    private static final String CAL_BAL_TABLE = "cal_bal";
    private static final String FCOSTACCOUNTID = "fcostaccountid";
}
