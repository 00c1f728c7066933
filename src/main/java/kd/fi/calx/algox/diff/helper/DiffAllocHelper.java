/*
 * Clears the results of an earlier standard-cost difference allocation so it can be rerun, and
 * holds small shared helpers for that allocation. deleteAllocResultByNewBal queries the difference
 * bills (cal_stdcostdiffbill) in a period and cost account and sorts them by bill status. Audited
 * bills go to background scheduler jobs in batches and are polled until every job ends, resent, or
 * raised as an error. Submitted bills are unsubmitted, then they and the unaudited bills are
 * deleted. The same path then runs for cost adjustment bills, regroups charged-off bills and
 * checks consistency. The rest builds query field lists, reads parameters and writes debug logs.
 */
package kd.fi.calx.algox.diff.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.DiffAllocDataFactory;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffAllocResultInfo;
import kd.fi.calx.algox.diff.checker.DiffBillConsistencyChecker;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * Every member is static, so callers use the class without an instance; the only shared state is
 * the constant status sets and the job type read at class load.
 */
public class DiffAllocHelper {

    private static final Log logger=LogFactory.getLog(DiffAllocHelper.class);
    /**
     * Used only as the prefix of the query key for the failed-job error lookup, giving that query
     * a stable, recognisable name.
     */
    private static final String ALGOKEY = "kd.fi.cal.opplugin.balance.StdCostDiffRecalOp";
    /**
     * Scheduler statuses counted as finished when polling dispatched jobs, whether they succeeded
     * or not; the wait loops end once all of a run's job ids reach one of these.
     */
    private static final Set<String> completedTaskStatus=new HashSet<String>(16){

        // Needed because the double-brace initialiser creates an anonymous subclass of the
        // serializable HashSet.
        private static final long serialVersionUID = 1L;

        {
            add("COMPLETED");
            add("FAILED");
            add("TIMEOUT");
            add("ABORTED");
            add("SKIP");
        }
    };
    /**
     * The finished statuses other than COMPLETED; getRetryTaskIds resends only jobs in one of
     * these.
     */
    private static final Set<String> failTaskStatus=new HashSet<String>(16){

        private static final long serialVersionUID = 1L;

        {
            add("FAILED");
            add("TIMEOUT");
            add("ABORTED");
            add("SKIP");
        }
    };

    /**
     * Read once when the class loads and upper-cased before JobType.getJobType is called on it, so
     * a later change to the parameter is not seen until the class is reloaded.
     */
    private static final  String JOBTYPE= CalDbParamServiceHelper.getString(CalDbParamConstant.DIFFALLOC_TASK_TYPE,null).toUpperCase();


    /**
     * Removes the difference bills that an allocation produced for one cost account, period and
     * optional calculation range, then removes the matching cost adjustment bills through
     * deleteCostAdjustBillByNewBal. Errors from unsubmitting go into the returned result. Failed
     * unaudit jobs raise KDBizException instead. Bills already linked to a voucher, charged off,
     * or charging off are left alone.
     */
    public static DiffAllocResultInfo deleteAllocResultByNewBal(DiffAllocParamter param,DiffAllocParamterEntry paramEntry) {
        DiffAllocResultInfo result=new DiffAllocResultInfo();
        param.getEntityEntry();
        // The factory is built before the null check and is used only on the non-cost-system path,
        // where its biz group is closed in a finally block.
        DiffAllocDataFactory dataFactory=new DiffAllocDataFactory(param,paramEntry);
        // With no entry there is no period or account to filter on, so an empty result is returned
        // before any query runs.
        if(paramEntry==null){
            return result;
        }
        QFilter filter=new QFilter("bookdate",">=",paramEntry.getStartDate());
        filter.and("bookdate","<=",paramEntry.getEndDate());
        filter.and("costaccount.id","=",paramEntry.getCostAccountId());
        // Zero or a negative id means no calculation range was chosen, so bills in every range
        // match.
        if(paramEntry.getCalRangeId()>0){
            filter.and("entryentity.calrange","=",paramEntry.getCalRangeId());
        }
        // Two fixed bill type ids are excluded unless the allocation runs by cost system; with
        // that flag set, those bill types are deleted as well.
        if(!param.isAllocByCostSys()){
            filter.and("billtype","not in",new Long[]{920039909711047680L,920040553033394176L});
        }
        // A retry removes only the bills stamped with this run's task id, leaving bills from other
        // runs in the same period untouched.
        if(param.isRetry()){
            filter.and("taskid","=",param.getTaskId());
        }
        // Only bills with one of these creation types are candidates; bills with a voucher or in
        // either charge-off state are excluded so posted or offset results survive.
        filter.and("createtype","in",Sets.newHashSet("W","G","Y","Z"));
        filter.and("isvoucher","=",'0');
        filter.and("ischargeoffed","=",false);
        filter.and("ischargeoff","=",false);
        //判断部分物料重算
        if (!param.isRetry() && paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()) {
            // Partial material recalculation: type "B" treats the set as materials to exclude, and
            // any other type as materials to include. The filter is skipped on retry because the
            // task id already narrows the bills.
            String matConditionType = param.getMatConditionType();
            filter.and("entryentity.material.id", "B".equals(matConditionType) ? "not in" : "in",paramEntry.getMatIdSet());
        }
        // Only the exact string "false" limits the run to biztype A; a missing parameter or any
        // other value keeps all business types.
        if("false".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.ISDO_DIFFALLOC_BY_OUTBILL,null))){
            filter.and("biztype","=","A");
        }

        // Group mode makes the query return group difference bill ids and turns on the voucher
        // check in getHasVoucherDiffBill.
        boolean isGroup=false;
        String isgroupdiffbill = CalDbParamServiceHelper.getString("isgroupdiffbill",null);
        if(isgroupdiffbill!=null && "true".equals(isgroupdiffbill)){
            isGroup=true;
        }
        // In group mode the entry-level column gives one row per entry, so a bill id can repeat.
        // The audited set collapses repeats, but the unaudited and submitted lists keep them.
        String selectField="id,billstatus";
        if(isGroup){
            selectField="id,billstatus,entryentity.groupdiffbillid as groupdiffbillid";
        }
        DataSet adjBillData=QueryServiceHelper.queryDataSet("","cal_stdcostdiffbill",selectField,new QFilter[]{filter},null);
        // A copy is passed because getHasVoucherDiffBill iterates it fully, and the original is
        // still needed for the loop below.
        Set<Long> hasVoucherDiffBill=getHasVoucherDiffBill(isGroup,adjBillData.copy());
        List<Long> noAuditBillIds=new ArrayList<Long>(1000);
        Set<Long> auditBillIds=new HashSet<Long>(1000);
        List<Long> submitBillIds=new ArrayList<Long>(1000);
        // Sorts each bill that has no voucher into one of three groups, because each status needs
        // a different operation before it can be removed.
        for(Row row:adjBillData){
            if(hasVoucherDiffBill!=null && !hasVoucherDiffBill.isEmpty()){
                // 若此调整单已有关联凭证，则跳过
                if(hasVoucherDiffBill.contains(row.getLong("id"))){
                    continue;
                }
            }
            // Status C (audited) must first be unaudited by background jobs. Status B (submitted)
            // is unsubmitted here. Any other status is deleted directly.
            if("C".equals(row.getString("billstatus"))){
                auditBillIds.add(row.getLong("id"));
            }else if("B".equals(row.getString("billstatus"))){
                submitBillIds.add(row.getLong("id"));
            }else{
                noAuditBillIds.add(row.getLong("id"));
            }
        }
        // The same flags are passed to every unsubmit call so the operation plugins can identify
        // an allocation-driven run.
        OperateOption option=OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        option.setVariableValue("ignoreValidation", "true");
        // The parameter must be positive: zero makes the modulo below throw, and Lists.partition
        // rejects it too.
        int batchSize=CalDbParamServiceHelper.getInteger(CalDbParamConstant.DIFFALLOC_DELETEBILL_BATCHSIZE);
        // Ceiling division for the number of jobs. For example, 2500 audited bills with a batch
        // size of 1000 gives 2500%1000=500, so 2500/1000+1=3 batches, matching the three
        // partitions dispatched below.
        int totalBatch= auditBillIds.size()%batchSize==0?auditBillIds.size()/batchSize:auditBillIds.size()/batchSize+1;
        // Holds the scheduler ids of this run's jobs; reSendTask swaps ids in place, so the set's
        // size stays equal to totalBatch.
        Set<String> taskIds=new HashSet<>(16);
        //反审核已审核单据
        if(!auditBillIds.isEmpty()){
            // Start time of this run; the failure check only looks at jobs run at or after it, so
            // older failures with reused ids are ignored.
            Calendar calendar=Calendar.getInstance();
            // For each batch, the bill ids are saved as JSON in a task parameter record, a job
            // pointing at that record is dispatched, and the scheduler id is written back to the
            // record.
            Lists.partition(new ArrayList<>(auditBillIds),batchSize).forEach(list->{
                DynamicObject taskParam= BusinessDataServiceHelper.newDynamicObject("cal_taskparam");
                taskParam.set("param_tag",SerializationUtils.toJsonString(list));
                taskParam.set("functionnum","diffalloc_unaudit");
                // The id is generated before saving so the job parameters can refer to the record
                // by paramid.
                long paramId=DBServiceHelper.genLongIds("cal_taskparam",1)[0];
                taskParam.set("id",paramId);
                SaveServiceHelper.save(new DynamicObject[]{taskParam});

                Map<String,Object> jobParams=new HashMap<>();
                jobParams.put("paramid",paramId);
                jobParams.put("entity","cal_stdcostdiffbill");
                JobInfo job=new JobInfo();
                String OpName= ResManager.loadKDString("反审核差异单，总【%1$s】批，开始执行操作人：%2$s", "PartitionTask_2", "fi-calx-algox", new Object[0]);
                OpName=String.format(OpName,totalBatch,RequestContext.get().getUserName());
                job.setName(OpName);
                // A job type not registered under JOBTYPE is resolved by JobType.getJobType, so
                // the type comes only from the parameter.
                job.setJobType(JobType.getJobType(JOBTYPE));//建议根据业务需要 注册类型
                job.setParams(jobParams);
                job.setAppId("calx");
                job.setRunByLang(Lang.get());
                job.setTaskClassname("kd.fi.calx.algox.diff.DeleteStdCostDiffBillTask");
                job.setRunByUserId(RequestContext.get().getCurrUserId());
                String schTaskId = JobClient.dispatch(job);//指定job提交任务
                // Saving the scheduler id lets getRetryTaskIds find this record by schedulelogid
                // if the job fails.
                taskParam.set("schedulelogid",schTaskId);
                SaveServiceHelper.save(new DynamicObject[]{taskParam});
                taskIds.add(schTaskId);
            });
            //等待任务执行完成
            while (true){
                // Polls the scheduler until every dispatched job reaches a finished status. For
                // example, with 3 batches and 2 finished, it sleeps 5 seconds and queries again.
                QFilter completedFilter=new QFilter("id","in",taskIds);
                completedFilter.and("status","in",completedTaskStatus);
                DynamicObjectCollection runningTasks=QueryServiceHelper.query("sch_task","id",completedFilter.toArray());
                if(runningTasks.size()==totalBatch){
                    // Failed jobs still within the retry limit are resent before any failure is
                    // reported.
                    Map<Long, String> retryTaskId2Count = getRetryTaskIds(taskIds);
                    if(!retryTaskId2Count.isEmpty()){
                        for (Map.Entry<Long, String> retryTask:retryTaskId2Count.entrySet()){
                            Long calTaskId=retryTask.getKey();
                            String [] retryTaskInfos=retryTask.getValue().split("@@@");
                            // The value is "count@@@job name@@@scheduler id", split into the three
                            // parts reSendTask reads by index.
                            reSendTask(calTaskId, retryTaskInfos, taskIds,"cal_stdcostdiffbill");
                        }
                        // Goes straight back to polling without sleeping; the resent job ids are
                        // now in taskIds, so the count drops below totalBatch until they finish.
                        continue;
                    }else{
                    	//校验任务是否存在失败，存在则抛出失败原因
                        QFilter failTtaskFilter=new QFilter("id","in",taskIds);
                        failTtaskFilter.and("status","!=","COMPLETED");
                        // Any job not COMPLETED after the run's start time counts as failed, once
                        // retries are used up.
                        failTtaskFilter.and("runtime",">=",calendar.getTime());
                        DynamicObjectCollection failTasks=QueryServiceHelper.query("sch_task","id",failTtaskFilter.toArray());
                        Set<String> failTaskIds=new HashSet<>(16);
                        if(failTasks!=null && failTasks.size()>0){
                            writeLog(logger ,"--------------DiffAllocHelper.deleteAllocResult_exist_failTask:"+failTasks.size());
                            for(DynamicObject taskInfo:failTasks){
                                failTaskIds.add(taskInfo.getString("id"));
                            }
                            QFilter taskFilter=new QFilter("ftaskid","in",failTaskIds);
                            // Error reasons are read from the scheduler's error job records that
                            // are linked by ftaskid to the failed jobs.
                            DataSet failJobErrors=QueryServiceHelper.queryDataSet(ALGOKEY+".failTasksQuery","sch_errorjob","ferrorreason",taskFilter.toArray(),null);
                            for(Row row:failJobErrors){
                                String OpName= ResManager.loadKDString("失败原因：%1$s", "DiffAllocHelper_1", "fi-calx-algox", new Object[0]);
                                String errorKey = ResManager.loadKDString("余额更新", "DiffAllocHelper_2", "fi-calx-algox", new Object[0]);
                                String error = row.getString("ferrorreason");
                                String errorReason = "";
                                // A reason containing the localized balance-update key is replaced
                                // by a fixed message telling the user to finish balance update
                                // first. Other reasons are cut to 255 characters.
                                if(error.indexOf(errorKey)>=0){
                                    errorReason = ResManager.loadKDString("余额更新未完成，请在余额更新完成后，再进行差异分摊。", "DiffAllocHelper_3", "fi-calx-algox", new Object[0]);
                                } else {
                                	// 错误信息过长时截断
                                	errorReason = error.length()>255?error.substring(0, 255) : error;
								}
                                // The first non-empty reason aborts the whole deletion with a
                                // KDBizException, so submitted and unaudited bills are not
                                // processed.
                                String taskName = String.format(OpName, errorReason);
                                if(!StringUtils.isEmpty(errorReason)){
                                    writeLog(logger ,"--------------DiffAllocHelper.deleteAllocResult_exist_failTask:throw new KDBizException");
                                    throw new KDBizException(taskName);
                                }
                            }
                        }
                    }
                    // Reached once every job has finished and no retry or failure remains.
                    break;
                }
                try {
                    // An interrupt is only logged and polling goes on, so the loop ends only
                    // through job completion or the exception above.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    logger.info("PartitionTaskService execute" ,e);
                }
            }
        }

        //取消提交单据
        Lists.partition(submitBillIds,batchSize).forEach(list->{
            // Each batch uses the same batch size as the jobs. A failing batch records its
            // messages plus the overall message on the result and marks it unsuccessful, and the
            // remaining batches still run.
            long beginTime=System.currentTimeMillis();
            OperationResult operResult=OperationServiceHelper.executeOperate("unsubmit","cal_stdcostdiffbill",list.toArray(),option);
            List<String> errors=new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
            if(!operResult.isSuccess()){
                for(IOperateInfo operatorInfo:operResult.getAllErrorOrValidateInfo()){
                    errors.add(operatorInfo.getMessage());
                }
                errors.add(operResult.getMessage());
                result.setError(errors);
                result.setSuccess(false);
            }
            long endTime=System.currentTimeMillis();
            logger.info("--------------DiffAllocHelper.deleteAllocResult unsbumit noaudit->unsbumit lot adjBillList size:"+list.size());
            logger.info("--------------DiffAllocHelper.deleteAllocResult unsbumit noaudit->unsbumit lot adjBillList time:"+(endTime-beginTime));
        });

        //删除未审核
        noAuditBillIds.addAll(submitBillIds);
        // Deletes by id filter in batches; repeated ids from group-mode entry rows just fall into
        // the same id list.
        Lists.partition(noAuditBillIds,batchSize).forEach(list->{
            long beginTime=System.currentTimeMillis();
            QFilter deleFilter=new QFilter("id","in",list);
            DeleteServiceHelper.delete("cal_stdcostdiffbill",deleFilter.toArray());
            long endTime=System.currentTimeMillis();
            logger.info("--------------DiffAllocHelper.deleteAllocResult delete noaudit->delete lot adjBillList size:"+list.size());
            logger.info("--------------DiffAllocHelper.deleteAllocResult delete noaudit->delete lot adjBillList time:"+(endTime-beginTime));
        });



        //删除未审核成本调整单
        deleteCostAdjustBillByNewBal(param,paramEntry,result);

        // Outside cost-system allocation, cross-month group bill entries are collected into the
        // parameter for the later allocation steps. The finally block closes the factory's biz
        // group even if the lookup throws.
        if(!param.isAllocByCostSys()){
            try {
                Set<Long> crossRecordEntryIds = dataFactory.getGenCrossMonthGroupBill();
                param.setCrossRecordEntryIds(new HashSet<>(crossRecordEntryIds));
            } finally {
                dataFactory.closeBizGroup();
            }
        }

        // 抵消合并单重新合并
        chargeOffedMergeAgain(paramEntry);

        // 核对差异单是否存在数据不一致
        DiffBillConsistencyChecker.checkConsistency(paramEntry);

        // Holds only unsubmit errors; job failures were thrown and the later steps report nothing
        // here.
        return result;
    }

    /**
     * Rebuilds group difference bills for already charged-off difference bills in the period. It
     * runs only when both the merge-again parameter and the group parameter are on. Old group
     * bills are unaudited and deleted, then the group bill service builds new ones from the
     * collected difference bill ids.
     */
    private static void chargeOffedMergeAgain(DiffAllocParamterEntry paramEntry) {
        // 如果参数设置为 false，直接返回
        boolean chargeOffedMergeAgain = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CHARGE_OFFED_MERGE_AGAIN);
        if (!chargeOffedMergeAgain) {
            return;
        }

        // Without group mode there are no group bills to rebuild, so nothing is done.
        String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill",null);
        if(!"true".equals(isGroupDiffBill)){
            return;
        }


        // Same period, account and range as the deletion, but selecting only charged-off bills,
        // which the deletion kept.
        QFilter filter = new QFilter("bookdate", ">=",paramEntry.getStartDate());
        filter.and("bookdate","<=",paramEntry.getEndDate());
        filter.and("costaccount.id","=",paramEntry.getCostAccountId());
        if(paramEntry.getCalRangeId()>0){
            filter.and("entryentity.calrange","=",paramEntry.getCalRangeId());
        }
        // 只处理已抵消的差异单
        filter.and("ischargeoffed","=",true);

        // One row per entry, so a bill id or group bill id can appear many times; both sets remove
        // repeats.
        DataSet dataSet = QueryServiceHelper.queryDataSet("chargeOffedMergeAgain", "cal_stdcostdiffbill", "id,entryentity.groupdiffbillid as groupdiffbillid", new QFilter[] { filter }, null);

        Set<Long> stdBillIds = new HashSet<>(100);
        Set<Long> groupBillIdSet = new HashSet<>(100);
        for (Row row : dataSet) {
            stdBillIds.add(row.getLong("id"));
            Long groupDiffBillId = row.getLong("groupdiffbillid");
            // Entries never grouped carry null or 0 and have no group bill to remove, but their
            // bill id has already been collected for regrouping.
            if (groupDiffBillId == null || groupDiffBillId == 0) {
                continue;
            }
            groupBillIdSet.add(groupDiffBillId);
        }

        if (!groupBillIdSet.isEmpty()) {
            // 反审核并删除关联的集中差异单
            Lists.partition(new ArrayList<>(groupBillIdSet), 5000).forEach(list -> {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright", "true");
                OperationServiceHelper.executeOperate("unaudit", "cal_costdiffgroupbill", list.toArray(new Object[0]), option);
                DeleteServiceHelper.delete("cal_costdiffgroupbill", new QFilter[] { new QFilter("id", "in", list) });
            });
        }

        // The service expects the ids under the key "diffbillid"; it is called even when no
        // charged-off bills were found.
        Map<String,  Set<Long>> diffBillEntryIdMap=new HashMap<>(16);
        diffBillEntryIdMap.put("diffbillid", stdBillIds);

        DispatchServiceHelper.invokeBizService("fi","cal","CalGroupDiffBillService","createDiffGroupBill",
                new Object[]{diffBillEntryIdMap});

    }

    /**
     * Cost adjustment bill counterpart of the difference bill deletion. It uses the same filters,
     * except that only creation type W is taken and there is no business type or voucher-linked
     * step. Errors are gathered in a local result and copied into result1 only on failure, so a
     * caller's earlier failure is never reset to success.
     */
    public static void deleteCostAdjustBillByNewBal(DiffAllocParamter param,DiffAllocParamterEntry paramEntry,DiffAllocResultInfo result1) {
        DiffAllocResultInfo tempResult=new DiffAllocResultInfo();
        param.getEntityEntry();

        // A missing entry counts as success because there is nothing to delete.
        if(paramEntry==null){
            result1.setSuccess(Boolean.TRUE);
            return;
        }
        QFilter filter=new QFilter("bookdate",">=",paramEntry.getStartDate());
        filter.and("bookdate","<=",paramEntry.getEndDate());
        filter.and("costaccount.id","=",paramEntry.getCostAccountId());
        if(paramEntry.getCalRangeId()>0){
            filter.and("entryentity.calrange","=",paramEntry.getCalRangeId());
        }
        if(!param.isAllocByCostSys()){
            filter.and("billtype","not in",new Long[]{920039909711047680L,920040553033394176L});
        }
        if(param.isRetry()){
            filter.and("taskid","=",param.getTaskId());
        }

        /*
         * 成本调整单列表增加查询条件 创建类型=W（差异分摊）
         * 不从差异单生成的调整单不能删除
         */
        filter.and("createtype","=","W");

        // Bills with a voucher or in either charge-off state are kept, as in the difference bill
        // deletion.
        filter.and("isvoucher","=",'0');
        filter.and("ischargeoffed","=",false);
        filter.and("ischargeoff","=",false);
        // 判断部分物料重算
        if (!param.isRetry() && paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()) {
            // "B" excludes the listed materials and any other type includes them; this is skipped
            // on retry, where the task id narrows the bills instead.
            String matConditionType = param.getMatConditionType();
            filter.and("entryentity.material.id", "B".equals(matConditionType) ? "not in" : "in", paramEntry.getMatIdSet());
        }

        // No entry column is selected, so there is one row per bill and no voucher lookup is
        // needed.
        DataSet adjBillData=QueryServiceHelper.queryDataSet("","cal_costadjust_subentity","id,billstatus",new QFilter[]{filter},null);
        List<Long> noAuditBillIds=new ArrayList<>(1000);
        Set<Long> auditBillIds=new HashSet<>(1000);
        List<Long> submitBillIds=new ArrayList<>(1000);
        // Status C goes to background unaudit jobs, status B is unsubmitted first, and anything
        // else is deleted directly.
        for(Row row : adjBillData){
            if("C".equals(row.getString("billstatus"))){
                auditBillIds.add(row.getLong("id"));
            }else if("B".equals(row.getString("billstatus"))){
                submitBillIds.add(row.getLong("id"));
            }else{
                noAuditBillIds.add(row.getLong("id"));
            }
        }
        OperateOption option=OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("diffAlloc", "true");
        option.setVariableValue("ignoreValidation", "true");

        //反审核已审核单据
        if(!auditBillIds.isEmpty()){
            // Read only when audited bills exist, so an unset batch size does not matter for runs
            // without them.
            int batchSize=CalDbParamServiceHelper.getInteger(CalDbParamConstant.DIFFALLOC_DELETEBILL_BATCHSIZE);
            int totalBatch= auditBillIds.size()%batchSize==0?auditBillIds.size()/batchSize:auditBillIds.size()/batchSize+1;
            Set<String> taskIds=new HashSet<>(16);
            // Jobs that run before this moment are not counted as failures of this run.
            Calendar calendar = Calendar.getInstance();
            Lists.partition(new ArrayList<>(auditBillIds),batchSize).forEach(list->{
                DynamicObject taskParam= BusinessDataServiceHelper.newDynamicObject("cal_taskparam");
                taskParam.set("param_tag",SerializationUtils.toJsonString(list));
                taskParam.set("functionnum","diffalloc_unaudit");
                long paramId=DBServiceHelper.genLongIds("cal_taskparam",1)[0];
                taskParam.set("id",paramId);
                SaveServiceHelper.save(new DynamicObject[]{taskParam});

                Map<String,Object> jobParams=new HashMap<>();
                jobParams.put("paramid",paramId);
                // The same task class is dispatched as for difference bills; the entity parameter
                // tells the job which bill type the saved ids belong to.
                jobParams.put("entity","cal_costadjust_subentity");
                JobInfo job=new JobInfo();
                String OpName= ResManager.loadKDString("反审核成本调整单，总【%1$s】批，开始执行操作人：%2$s", "PartitionTask_3", "fi-calx-algox", new Object[0]);
                OpName=String.format(OpName,totalBatch,RequestContext.get().getUserName());
                job.setName(OpName);
                job.setJobType(JobType.getJobType(JOBTYPE));//建议根据业务需要 注册类型
                job.setParams(jobParams);
                job.setAppId("calx");
                job.setRunByLang(Lang.get());
                job.setTaskClassname("kd.fi.calx.algox.diff.DeleteStdCostDiffBillTask");
                job.setRunByUserId(RequestContext.get().getCurrUserId());
                String schTaskId = JobClient.dispatch(job);//指定job提交任务
                taskParam.set("schedulelogid",schTaskId);
                SaveServiceHelper.save(new DynamicObject[]{taskParam});
                taskIds.add(schTaskId);
            });
            //等待任务执行完成
            while (true) {
                QFilter completedFilter = new QFilter("id", "in", taskIds);
                completedFilter.and("status", "in", completedTaskStatus);
                DynamicObjectCollection runningTasks=QueryServiceHelper.query("sch_task","id",completedFilter.toArray());
                // Failure checks wait until every dispatched job has a finished status; until then
                // the loop sleeps 5 seconds.
                if (runningTasks.size() == totalBatch) {
                    Map<Long, String> retryTaskId2Count=getRetryTaskIds(taskIds);
                    if (!retryTaskId2Count.isEmpty()) {
                        for (Map.Entry<Long, String> retryTask:retryTaskId2Count.entrySet()) {
                            Long calTaskId=retryTask.getKey();
                            String [] retryTaskInfos=retryTask.getValue().split("@@@");
                            // The resent jobs replace the failed ids in taskIds, and the loop
                            // polls again at once without sleeping.
                            reSendTask(calTaskId, retryTaskInfos, taskIds,"cal_costadjust_subentity");
                        }
                    } else {
                            //校验任务是否存在失败，存在则抛出失败原因
                        QFilter failTtaskFilter=new QFilter("id","in",taskIds);
                        failTtaskFilter.and("status","!=","COMPLETED");
                        // Non-completed jobs run since this method started are failures; their
                        // first non-empty error reason is thrown.
                        failTtaskFilter.and("runtime",">=",calendar.getTime());
                        DynamicObjectCollection failTasks=QueryServiceHelper.query("sch_task","id",failTtaskFilter.toArray());
                        Set<String> failTaskIds=new HashSet<>(16);
                        if(failTasks!=null && failTasks.size()>0){
                            for(DynamicObject taskInfo:failTasks){
                                failTaskIds.add(taskInfo.getString("id"));
                            }
                            QFilter taskFilter=new QFilter("ftaskid","in",failTaskIds);
                            DataSet failJobErrors=QueryServiceHelper.queryDataSet(ALGOKEY+".failTasksQuery","sch_errorjob","ferrorreason",taskFilter.toArray(),null);
                            for(Row row:failJobErrors){
                                String OpName= ResManager.loadKDString("失败原因：%1$s", "DiffAllocHelper_1", "fi-calx-algox", new Object[0]);
                                String errorKey = ResManager.loadKDString("余额更新", "DiffAllocHelper_2", "fi-calx-algox", new Object[0]);
                                String error = row.getString("ferrorreason");
                                String errorReason = "";
                                if(error.indexOf(errorKey)>=0){
                                    errorReason = ResManager.loadKDString("余额更新未完成，请在余额更新完成后，再进行差异分摊。", "DiffAllocHelper_3", "fi-calx-algox", new Object[0]);
                                } else {
                                    errorReason = error.length()>255?error.substring(0, 255) : error;
                                }
                                String taskName = String.format(OpName, errorReason);
                                if(!StringUtils.isEmpty(errorReason)){
                                    throw new KDBizException(taskName);
                                }
                            }
                        }
                        // Leaves the loop only when no job is eligible for retry and none of the
                        // reasons found raised an exception.
                        break;
                    }
                }else{
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        logger.info("PartitionTaskService execute" ,e);
                    }
                }
            }
        }

        //取消提交单据
        if(!submitBillIds.isEmpty()){
            // Uses a fixed 2000 per batch here, not the batch size parameter. Each failing batch
            // writes its messages into the local result.
            Lists.partition(submitBillIds,2000).forEach(list->{
                long beginTime=System.currentTimeMillis();
                OperationResult operResult=OperationServiceHelper.executeOperate("unsubmit","cal_costadjust_subentity",list.toArray(),option);
                List<String> errors=new ArrayList<>(operResult.getAllErrorOrValidateInfo().size());
                if(!operResult.isSuccess()){
                    for(IOperateInfo operatorInfo:operResult.getAllErrorOrValidateInfo()){
                        errors.add(operatorInfo.getMessage());
                    }
                    errors.add(operResult.getMessage());
                    tempResult.setError(errors);
                    tempResult.setSuccess(false);
                }
                long endTime=System.currentTimeMillis();
                logger.info("--------------DiffAllocHelper.deleteAllocResult unsbumit noaudit->unsbumit lot adjBillList size:"+list.size());
                logger.info("--------------DiffAllocHelper.deleteAllocResult unsbumit noaudit->unsbumit lot adjBillList time:"+(endTime-beginTime));
            });
        }

        //删除未审核
        noAuditBillIds.addAll(submitBillIds);
        // Submitted bills were just unsubmitted, so they are deleted with the unaudited ones in
        // batches of 2000.
        if(!noAuditBillIds.isEmpty()){
            Lists.partition(noAuditBillIds,2000).forEach(list->{
                long beginTime=System.currentTimeMillis();
                QFilter deleFilter=new QFilter("id","in",list);
                DeleteServiceHelper.delete("cal_costadjust_subentity",deleFilter.toArray());
                long endTime=System.currentTimeMillis();
                logger.info("--------------DiffAllocHelper.deleteAllocResult delete noaudit->delete lot adjBillList size:"+list.size());
                logger.info("--------------DiffAllocHelper.deleteAllocResult delete noaudit->delete lot adjBillList time:"+(endTime-beginTime));
            });
        }

        // Only failures are merged, appending to result1's existing error list rather than
        // replacing it.
        if(!tempResult.isSuccess()){
            result1.setSuccess(Boolean.FALSE);
            result1.getError().addAll(tempResult.getError());
        }

    }


    /**
     * Returns a new result without reading its arguments or deleting anything.
     */
    public static DiffAllocResultInfo deleteAllocResult(DiffAllocParamter param,DiffAllocParamterEntry paramEntry, DiffAllocDataFactory dataFactory) {
        DiffAllocResultInfo result=new DiffAllocResultInfo();
        return result;
    }


    private static void deleteInBillCostAdj(QFilter filter, DiffAllocResultInfo result, DiffAllocParamterEntry parmEntry) {

    }


    /**
     * Maps each cost account id to its reduction strategy from the system parameter records.
     */
    public static Map<Long,String> getDiffAllocStrategy(List<Long> costAccountIds){
        Map<Long,String> result=new HashMap<>();
        QFilter filter=new QFilter("costaccount.id","in",costAccountIds);
        DynamicObjectCollection reductStrategys=QueryServiceHelper.query("cad_sysparam","costaccount.id as costAccountId,reductstrategy",filter.toArray(),(String) null);
        // The OVERALL_REDUCT default applies only when no account has a parameter row. If some do,
        // accounts without a row are missing from the map; for example, ids [1,2] with a row only
        // for 1 map just 1.
        if(reductStrategys==null || reductStrategys.isEmpty()){
            for(Long costAccountId:costAccountIds){
                result.put(costAccountId,"OVERALL_REDUCT");
            }
        }else{
            for(DynamicObject reductStrategy:reductStrategys){
                result.put(reductStrategy.getLong("costAccountId"),reductStrategy.getString("reductstrategy"));
            }
        }
        return result;
    }


    /**
     * Splits the account's comma-separated divide basis field list. For example, "a,b" becomes
     * ["a","b"].
     */
    public static String[] getDivideBasis(Long costAccountId) {
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
        DynamicObject divideBasisObj = costAccount.getDynamicObject("dividebasis");
        return divideBasisObj.getString("dividebasis").split(",");
    }
    /**
     * Builds select-list fragments under the entry alias for each divide basis field. For example,
     * "a,b" becomes ",entry.a as a,entry.b as b". The leading comma lets callers append the
     * fragment straight to a field list, and an empty basis gives "".
     */
    public static String getDivideBasisForCalrange(Long costAccountId) {
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId, "cal_bd_costaccount");
        DynamicObject divideBasisObj = costAccount.getDynamicObject("dividebasis");
        String dividebasisStr=  divideBasisObj.getString("dividebasis");
        StringBuilder queryStr = new StringBuilder();
        if(dividebasisStr!=null && dividebasisStr.length()>0 && dividebasisStr.split(",").length>0 ){
            for(String field : dividebasisStr.split(",")){
                queryStr.append(",entry.").append(field).append(" as ").append(field);
            }
            return queryStr.toString();
        }
        return "";
    }

    /**
     * Joins two comma-separated dimension lists, adding material if neither has it. The first
     * list's order is kept, followed by the second list's new entries. For example, "material,lot"
     * and "lot,warehouse" give "material,lot,warehouse"; "" and "lot" give "lot,material".
     */
    public static String mergDiffAllocDims(String equationSetDims, String equalityDims) {
        if(!equationSetDims.contains("material")&&!equalityDims.contains("material")){
            equalityDims=equalityDims+",material";
        }
        if(equationSetDims == null || equationSetDims.isEmpty()){
            return equalityDims;
        }else if(equalityDims == null || equalityDims.isEmpty()){
            return equationSetDims;
        }

        // Filled from the first list only, so a value repeated within the second list is appended
        // each time it appears.
        Set<String> equationSetDimStrs=new HashSet<>(16);
        StringBuilder dimsStr=new StringBuilder();
        for(String dim:equationSetDims.split(",")){
            dimsStr.append(dim).append(",");
            equationSetDimStrs.add(dim);
        }
        for(String dim:equalityDims.split(",")){
            if(!equationSetDimStrs.contains(dim)){
                dimsStr.append(dim).append(",");
            }
        }
        // Drops the trailing comma left by the append loops.
        return dimsStr.substring(0,dimsStr.length()-1);
    }

    /**
     * Logs the content together with the period fields of one fixed price difference record. Any
     * failure, including the record being missing, is logged as an error and not thrown.
     */
    public static void writeLog(String content) {
        try {
            DynamicObject purpriceInfo=BusinessDataServiceHelper.loadSingle(1081392404591852546L,"cal_purpricediff");
            logger.info("#################:"+content+"——>endperiod:"+purpriceInfo.getString("endperiod")+"@peirod:"+purpriceInfo.getString("period"));
        } catch (Exception e) {
            logger.error("DiffAllocHelper->writeLog(java.lang.String) error" ,e);
        }
    }
    /**
     * Writes only when the CALX debug parameter is on, so callers can leave these calls in hot
     * paths.
     */
    public static void writeLog(Log logger , String content) {
        if(!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALX_IS_DEBUG)){
            return ;
        }
        logger.info(content);
    }
    /**
     * Same check as above, passing the arguments through to the logger's formatted info call.
     */
    public static void writeLog(Log logger , String content,Object...params) {
        if(!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALX_IS_DEBUG)){
            return ;
        }
        logger.info(content,params);
    }
    /**
     * Returns the start timestamp for writeLogEnd, or 0 when the difference allocation debug flag
     * is off, in which case writeLogEnd also stays silent.
     */
    public static Long writeLogBegin(Log logger , String content) {
        if(!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)){
            return 0L;
        }
        logger.info(content);
        return TimeServiceHelper.getTimeStamp();
    }

    public static void writeLogEnd(Log logger , String content,Long startTime) {

        // The elapsed time is computed before the flag check, so a start of 0 from writeLogEnd's
        // pair only produces a value that is never logged.
        Long endTime=TimeServiceHelper.getTimeStamp();
        Long time=endTime-startTime;

        if(!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)){
            return ;
        }
        logger.info(content+",time:"+time);
    }


    /**
     * Builds select fragments that return a display value for each allocation dimension, aliased
     * as prefix + field + "name" and led by a comma each.
     */
    public static String getDiffAllocDimsAlias(String billEntityNumber, String[] allodDims,String preFalg) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        StringBuilder selectFields = new StringBuilder();
        for (String field : allodDims){
            IDataEntityProperty property = entityType.findProperty(field);
            IDataEntityType parentProp = property == null ? null : property.getParent();
            boolean isEntryProp = parentProp instanceof EntryType;
            // Unknown properties, assist and material get no name column here.
            if(property == null || "assist".equals(field) || "material".equals(field)){
                continue;
            }

            // Basedata display uses the name property, except tracknumber, configuredcode and wbs,
            // which use number.
            String alias="name";

            if("tracknumber".equals(field)||"configuredcode".equals(field)||"wbs".equals(field)) alias="number";

            // Basedata fields read a sub-property, and plain fields are selected as they are. For
            // example, basedata field w on entry e with prefix p gives ",e.w.name as pwname"; a
            // plain header field f gives ",f as pfname".
            if (entityType.findProperty(field) instanceof BasedataProp){
                if(isEntryProp) {
                    selectFields.append(",").append(parentProp.getName()).append(".").append(field).append(".")
                            .append(alias).append(" as ").append(preFalg).append(field).append("name");
                }else {
                    selectFields.append(",").append(field).append(".").append(alias)
                            .append(" as ").append(preFalg).append(field).append("name");
                }
            }else{
                if(isEntryProp) {
                    selectFields.append(",").append(parentProp.getName()).append(".").append(field)
                            .append(" as ").append(preFalg).append(field).append("name");
                }else {
                    selectFields.append(",").append(field).append(" as ").append(preFalg)
                            .append(field).append("name");
                }
            }
        }
        return selectFields.toString();
    }


    /**
     * 判断是否按成本要素核算
     * @param costAccountId 成本账簿ID
     * @return 是否按成本要素核算
     */
    public static boolean getCostElementByCostAccount(long costAccountId){

        // Only an enabled account counts; a missing or disabled one returns false before the
        // policy is read.
        QFilter q=new QFilter("id","=",costAccountId).and("enable","=",'1');
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",q.toArray());
        if(costAccount==null){
            return false;
        }

        // The answer comes from the calculation policy linked to the account, not from the account
        // itself.
        Long calPolicyId=costAccount.getLong("calpolicy.id");
        QFilter q1=new QFilter("id","=",calPolicyId);
        DynamicObject calPolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy",q1.toArray());

        return calPolicy.getBoolean("calbycostelement");
    }

    /**
     * 查询已经生成凭证的差异单
     * @param isGroup 是否是集中
     * @param adjBillData 待删除的差异单
     * @return 已经生成凭证的差异单
     */
    public static Set<Long> getHasVoucherDiffBill(boolean isGroup,DataSet adjBillData){
        // Outside group mode no lookup is done and an empty set is returned.
        Set<Long> hasVoucherDiffBill=new HashSet<Long>(16);
        if(isGroup){
            Map<Long,Set<Long>> diffBillGroupBillMap=new HashMap<>(16);
            Set<Long> allGroupBillIds=new HashSet<Long>(16);
            // Builds a map from each difference bill to all group bill ids found on its entries,
            // plus the set of all group ids, for the group bill service.
            for(Row row:adjBillData){
                Long diffBillId=row.getLong("id");
                Long groupBillId=row.getLong("groupdiffbillid");
                Set<Long> groupBillIdSet=diffBillGroupBillMap.get(diffBillId);
                if(groupBillIdSet==null) groupBillIdSet=new HashSet<>(16);
                groupBillIdSet.add(groupBillId);
                diffBillGroupBillMap.put(diffBillId,groupBillIdSet);
                allGroupBillIds.add(groupBillId);
            }
            if(!allGroupBillIds.isEmpty()){
                //获取已经有生成凭证的差异单
                Map<String,Set<Long>> diffBillMap=(Map<String,Set<Long>>)DispatchServiceHelper.invokeBizService("fi","cal","CalGroupDiffBillService",
                        "DeleteSingleDimDiffGroupBill",
                        new Object[]{allGroupBillIds,diffBillGroupBillMap});
                // The service's result under "hasvoucherdiffbill" is returned as is, so the caller
                // checks it for null.
                hasVoucherDiffBill=diffBillMap.get("hasvoucherdiffbill");
            }
        }
        return hasVoucherDiffBill;
    }

    /**
     * 校验余额模型是新模型还是老模型
     */
    public static void checkBalModel(){
        //判断余额模式是老版还是新版
        boolean isNew = CalBalanceModelHelper.isNewBalance();
        //老版,抛出异常
        if(!isNew){
            // The old balance model cannot run difference allocation, so the caller is stopped
            // with a localized KDBizException.
            String remark = ResManager.loadKDString("当前余额更新为老版本，不支持使用差异分摊功能，请联系管理员处理。", "DiffAllocHelper_0", "fi-calx-algox", new Object[0]);
            throw new KDBizException(remark);
        }
    }

    /**
     * 获取可重试的任务
     * @param schudleTaskIds 调度任务ID
     * @return 任务参数ID与重试信息（次数@@@任务名@@@调度任务ID）
     */
    public static Map<Long,String> getRetryTaskIds(Set<String> schudleTaskIds){
        // An empty or null id set returns an empty map without querying.
        Map<Long,String> retryTaskId2Count=new HashMap<>(16);
        if(schudleTaskIds==null || schudleTaskIds.isEmpty()) return retryTaskId2Count;
        QFilter completedFilter=new QFilter("id","in",schudleTaskIds);
        completedFilter.and("status","in",failTaskStatus);
        // Only jobs in a failed status are candidates; their job names are kept so the resent job
        // can reuse them.
        DynamicObjectCollection runningTasks=QueryServiceHelper.query("sch_task","id,job.name as jobname",completedFilter.toArray());
        if(runningTasks==null || runningTasks.isEmpty()) return retryTaskId2Count;
        Map<String,String> taskid2Names=new HashMap<>(schudleTaskIds.size());
        for(DynamicObject taskInfo:runningTasks){
            taskid2Names.put(taskInfo.getString("id"),taskInfo.getString("jobname"));
        }
        // Task parameter records are matched by the scheduler id saved after dispatch or updated
        // by reSendTask.
        DataSet calTaskInfos=QueryServiceHelper.queryDataSet("","cal_taskparam","id,retrycount,schedulelogid",
                new QFilter[]{new QFilter("schedulelogid","in",taskid2Names.keySet())},null);
        int retryMaxCount=CalDbParamServiceHelper.getInteger(CalDbParamConstant.DIFFALLOC_TASK_RETRY_MAXCOUNT);
        for(Row row:calTaskInfos){
            // Counts the attempt being made. For example, a stored retrycount of 1 becomes attempt
            // 2, which is allowed when the limit is 2 or more.
            int currRetryCount=row.getInteger("retrycount")+1;
            // A record past the limit empties the map built so far, so earlier records are not
            // resent. Rows read after it can still be added.
            if(currRetryCount>retryMaxCount){
                retryTaskId2Count.clear();
                continue;
            }
            String scheduleLogName=taskid2Names.get(row.getString("schedulelogid"));
            String scheduleLogId=row.getString("schedulelogid");
            // Packs the attempt number, job name and old scheduler id with "@@@" separators for
            // reSendTask to split.
            retryTaskId2Count.put(row.getLong("id"),currRetryCount+"@@@"+scheduleLogName+"@@@"+scheduleLogId);
        }
        return retryTaskId2Count;
    }

    /**
     * Redispatches a failed job for the same saved task parameter, swaps the job id in the
     * caller's polling set, and records the new id and the increased retry count in the database.
     */
    private static void reSendTask(Long calTaskId, String[] retryTaskInfos,
        Set<String> schTaskIds,String entitynum) {
        String opNameStartflag=ResManager.loadKDString("重试第%1$s次，","DiffAllocHelper_4", "fi-calx-algox", new Object[0]);
        // Removes the previous attempt's prefix before adding the new one. For example, on attempt
        // 2 the prefix formatted with 1 is stripped and the prefix for 2 is added. On attempt 1
        // the prefix for 0 is not present, so the name is unchanged.
        String oldOpNameStartflag=String.format(opNameStartflag,Integer.parseInt(retryTaskInfos[0])-1);
        String newOpName=retryTaskInfos[1].replace(oldOpNameStartflag,"");
        String newOpNameStartflag=String.format(opNameStartflag,retryTaskInfos[0]);

        Map<String,Object> jobParams=new HashMap<>();
        jobParams.put("paramid",calTaskId);
        jobParams.put("entity",entitynum);
        JobInfo job=new JobInfo();
        job.setName(newOpNameStartflag+newOpName);
        job.setJobType(JobType.getJobType(JOBTYPE));
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setTaskClassname("kd.fi.calx.algox.diff.DeleteStdCostDiffBillTask");
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        String schTaskId=JobClient.dispatch(job);//指定job提交任务
        // Adding the new id and removing the old one keeps the set's size equal to the batch count
        // that the wait loop compares against.
        schTaskIds.add(schTaskId);
        schTaskIds.remove(String.valueOf(retryTaskInfos[2]));
        // Storing the new scheduler id lets getRetryTaskIds find this record again if the resent
        // job fails, and the count moves toward the retry limit.
        String updateSql="UPDATE t_cal_taskparam SET Fretrycount = Fretrycount + 1,fschedulelogid = ? where fid = ?";
        DB.execute(CommonUtils.getCalDBRouteKey(), updateSql, new Object[]{schTaskId, calTaskId});
    }
}
