/*
 * Splits a set of partition keys into batches, saves one cal_taskparam record per batch holding a
 * trimmed copy of the DiffAllocParamter, and dispatches each batch as a scheduled job. execute
 * drives the flow: spritBatch builds the batches, then sendTask is called for each one, and
 * sendTask uses dealAllocDimValsList to narrow the parameter to that batch. In synchronous mode,
 * execute polls sch_task until the tasks reach a terminal status, sends retried tasks again
 * through reSendTask, and throws if a task did not complete. JOBTYPE is instance state that
 * execute sets first and that both dispatch methods read.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.CommonUtils;

public class PartitionTaskService {
    private static final Log logger = LogFactory.getLog(PartitionTaskService.class);
    /**
     * Job type name passed to JobType.getJobType when dispatching; execute replaces the "biz"
     * default with the upper-cased DIFFALLOC_TASK_TYPE database parameter.
     */
    private String JOBTYPE = "biz";
    /**
     * Terminal scheduler statuses; the polling loop counts tasks in any of these states to decide
     * whether every batch has finished.
     */
    private static final Set<String> completedTaskStatus = new HashSet<String>(16) {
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
     * Dimensions whose per-row values go into the cost-domain key; calorg and costaccount are
     * matched earlier in dealAllocDimValsList and taken from the entry instead of the row.
     */
    private static final Set<String> CAlSYS_DIFFALLOC_DIMS = new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("configuredcode");
            add("assist");
            add("tracknumber");
            add("project");
            add("lot");
            add("costaccount");
            add("material");
            add("calorg");
            add("wbs");
        }
    };


    /**
     * Expects paramMap to hold partialDm (a Set), taskName, isSynchronous, fixedParam (a
     * DiffAllocParamter), batchSize (optional), appId, taskClass and taskdefineid; returns the
     * scheduler task ids it holds at the end.
     */
    public Set<String> execute(Map<String, Object> paramMap) throws KDException {
        // The parameter must be set, because a null result would fail on toUpperCase before any
        // work is done.
        JOBTYPE = CalDbParamServiceHelper.getString(CalDbParamConstant.DIFFALLOC_TASK_TYPE, null).toUpperCase();
        Set<String> taskIds = new HashSet<>(16);
        taskIds.add("12321412");
        Set<Object> partialDms = (Set<Object>) paramMap.get("partialDm");
        // With no partition keys, nothing is dispatched and the set is returned as it stands.
        if (partialDms == null || partialDms.isEmpty()) {
            return taskIds;
        }
        String taskName = (String) paramMap.get("taskName");
        List<Set<Object>> batchList = spritBatch(paramMap);
        // Unboxing cast, so a missing isSynchronous entry throws a NullPointerException.
        boolean isSynchronous = (boolean) paramMap.get("isSynchronous");
        int batchIndex = 1;
        Calendar calendar = Calendar.getInstance();
        // Lenient Calendar arithmetic moves the time back one hour, for example 10:30 to 09:30,
        // and 00:15 to 23:15 of the previous day; the final failure check uses this as its lower
        // runtime bound.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) - 1);
        QFilter taskFilter = new QFilter("id", "in", taskIds);
        taskFilter.and("status", "=", "BEGIN");
        taskFilter.and("runtime", ">=", (calendar.getTime()));
        Object fixedParam = paramMap.get("fixedParam");
        DiffAllocParamter diffAllocParamter = (DiffAllocParamter) fixedParam;
        // Sorting the merged dimension names gives dealAllocDimValsList a fixed field order for
        // the cost-domain string, whatever order the configuration lists them in; Arrays.asList is
        // fixed-size but allows an in-place sort.
        String allDims = DiffAllocHelper.mergDiffAllocDims(diffAllocParamter.getEquationSetDims(), diffAllocParamter.getAllocDims());
        String[] dims = allDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        Collections.sort(dimsKeys);
        // batchIndex starts at 1 and is passed to sendTask before it is incremented, so batches
        // are numbered 1/N through N/N.
        for (Set<Object> currBatchDm : batchList) {
            StringBuilder matids = new StringBuilder();
            for (Object matid : currBatchDm) {
                matids.append(matid).append(",");
            }
            String taskid = sendTask(diffAllocParamter.getReportId(), paramMap, currBatchDm, batchList.size(), batchIndex++, dimsKeys);
            taskIds.add(taskid);
            logger.info("this-taskid: " + taskid + ",currBatch:" + batchIndex + "/" + batchList.size() + ", total task currBatchDm:" + matids);
        }
        logger.info("this-task-is: " + taskName + " total task size:" + taskIds.size() + ",taskID:" + taskIds);
        if (!isSynchronous) {
            return taskIds;
        }
        Boolean stayConnected = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.STAY_CONNECTED);
        // Exits only when the number of tasks in a terminal status equals the number of batches
        // and the report lists no retries.
        while (true) {
            QFilter completedFilter = new QFilter("id", "in", taskIds);
            completedFilter.and("status", "in", completedTaskStatus);
            DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
            if (runningTasks.size() == batchList.size()) {
                // Each value is split on "@@@" into a retry count, the previous job name and the
                // scheduler id being replaced, which reSendTask reads at indexes 0, 1 and 2.
                Map<Long, String> retryTaskId2Count = DiffAllocHelper.getRetryTaskIds(taskIds);
                // 如果报表中存在重试的任务，使用重试的id再发起任务。
                if (!retryTaskId2Count.isEmpty()) {
                    for (Map.Entry<Long, String> retryTask : retryTaskId2Count.entrySet()) {
                        Long calTaskId = retryTask.getKey();
                        String[] retryTaskInfos = retryTask.getValue().split("@@@");
                        // reSendTask swaps the old scheduler id for the new one in taskIds, so the
                        // next poll waits on the new job.
                        reSendTask(calTaskId, paramMap, retryTaskInfos, taskIds);
                    }
                } else {
                    break;
                }
            } else {
                try {
                    // Polls every five seconds; an interruption is only logged and the loop
                    // continues.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    logger.info("PartitionTaskService execute", e);
                }
                // When STAY_CONNECTED is true, each wait also runs a one-row lookup on cal_dbparam
                // with id 0, so the database is queried every five seconds while waiting.
                if (stayConnected) {
                    QFilter filter3 = new QFilter("id", "=", 0L);
                    QueryServiceHelper.queryOne("cal_dbparam", "id", new QFilter[]{filter3});
                }
            }
        }
        QFilter failTtaskFilter = new QFilter("id", "in", taskIds);
        // Any listed task with a status other than COMPLETED and a runtime within the last hour
        // fails the whole run with a KDBizException.
        failTtaskFilter.and("status", "!=", "COMPLETED");
        failTtaskFilter.and("runtime", ">=", (calendar.getTime()));
        DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id", failTtaskFilter.toArray(), null);
        if (failTasks != null && failTasks.size() > 0) {
            throw new KDBizException(taskName + "task，PartitionTaskService.execute failed。");
        }
        return taskIds;
    }

    /**
     * Saves the parameter record before dispatching, because the job only receives its id; after
     * dispatch it saves the record again so schedulelogid links it to the scheduler task.
     */
    private String sendTask(Long reportId, Map<String, Object> paramMap, Set<Object> currBatchDms, int totalBatch, int currbatch, List<String> dimsKeys) {
        Map<String, Object> jobParams = new HashMap<>();
        Object fixedParam = paramMap.get("fixedParam");
        Object newFixedParam = dealAllocDimValsList(currBatchDms, fixedParam, currbatch, totalBatch, dimsKeys);
        DynamicObject taskParam = BusinessDataServiceHelper.newDynamicObject("cal_taskparam");
        taskParam.set("param_tag", SerializationUtils.toJsonString(newFixedParam));
        taskParam.set("functionnum", "diffalloc");
        taskParam.set("param", "currbatch:" + currbatch + "/" + totalBatch);
        // The id is generated explicitly, not left to the save, so it can be placed in jobParams
        // as paramid.
        long paramId = DBServiceHelper.genLongIds("cal_taskparam", 1)[0];
        taskParam.set("id", paramId);
        taskParam.set("taskgroupno", reportId);
        taskParam.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[]{taskParam});
        jobParams.put("paramid", paramId);
        jobParams.put("batchInfo", currbatch + "/" + totalBatch);
        String appId = (String) paramMap.get("appId");
        String taskClass = (String) paramMap.get("taskClass");
        String taskName = (String) paramMap.get("taskName");
        String taskdefineid = (String) paramMap.get("taskdefineid");
        long timestamp = System.currentTimeMillis();
        JobInfo job = new JobInfo();
        // Job name from a localized template filled with the task name plus trace id and
        // timestamp, the batch position such as "3/5", and the current user name.
        String OpName = ResManager.loadKDString("【%1$s】，第【%2$s】批，开始执行操作人:%3$s", "PartitionTask_1", "fi-calx-algox");
        OpName = String.format(OpName, taskName + ",TraceId:" + RequestContext.get().getTraceId() + "/timestamp:" + timestamp, currbatch + "/" + totalBatch,
                RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId(taskdefineid);
        job.setJobType(JobType.getJobType(JOBTYPE));
        job.setParams(jobParams);
        job.setAppId(appId);
        job.setTaskClassname(taskClass);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setRunByLang(Lang.get());
        String schTaskId = JobClient.dispatch(job);
        taskParam.set("schedulelogid", schTaskId);
        SaveServiceHelper.save(new DynamicObject[]{taskParam});
        return schTaskId;
    }

    /**
     * 分批处理
     */
    private List<Set<Object>> spritBatch(Map<String, Object> paramMap) {
        Set<Object> partialDms = (Set<Object>) paramMap.get("partialDm");
        DiffAllocParamter diffAllocParamter = (DiffAllocParamter) paramMap.get("fixedParam");
        // An Integer is expected here; the cast unboxes it.
        int batch_size = paramMap.get("batchSize") == null ? 20 : (int) paramMap.get("batchSize");
        //循环下查看设置的分批大小
        if (diffAllocParamter.isCircle() || diffAllocParamter.isRework()) {
            batch_size = batch_size * 30;
            paramMap.put("batchSize", batch_size);
            if (partialDms.size() > batch_size) {
                logger.info("diffAllocParamter.isCircle.spritbatch.size:" + batch_size + ",partialDms.size():" + partialDms.size());
            }
        }
        //非循环、非返工时，分批大小超过总数则按10个一批分割
        if (batch_size > partialDms.size() && (!diffAllocParamter.isCircle() && !diffAllocParamter.isRework())) {
            batch_size = 10;
            paramMap.put("batchSize", 10);
        }

        List<Set<Object>> batchList = new ArrayList<>(16);
        Set<Object> currBatchDms = null;
        for (Object partialDm : partialDms) {
            // A new set is opened whenever the current one is full, so every batch except the last
            // holds exactly batch_size keys, taken in the iteration order of partialDms.
            if (currBatchDms == null || currBatchDms.size() >= batch_size) {
                currBatchDms = new HashSet<>(16);
                batchList.add(currBatchDms);
            }
            currBatchDms.add(partialDm);
        }
        return batchList;
    }

    /**
     * Returns fixedParam unchanged if it is not a DiffAllocParamter. Otherwise it copies it and
     * narrows each entry to the rows of this batch. An entry whose calorg has
     * DIFF_ALLOC_DIMS_ISMAT set treats the batch keys as material ids. Any other entry treats them
     * as hashed cost-domain keys.
     */
    private Object dealAllocDimValsList(Set<Object> currBatchDms, Object fixedParam, int currbatch, int totalBatch, List<String> dimsKeys) {
        if (fixedParam == null || fixedParam instanceof DiffAllocParamter == false) {
            return fixedParam;
        }
        DiffAllocParamter newFixedParam = ((DiffAllocParamter) fixedParam).copy(Boolean.FALSE);
        newFixedParam.setBatchInfo(currbatch + "/" + totalBatch);

        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(((DiffAllocParamter) fixedParam).getAllocDims(), ((DiffAllocParamter) fixedParam).getEquationSetDims());

        // Reads the original entries and writes into the copy's entry of the same key, so the copy
        // must hold an entry under every key; otherwise the lookup returns null and the setters
        // throw.
        Map<String, DiffAllocParamterEntry> entrysMap = ((DiffAllocParamter) fixedParam).getEntityEntry();
        // Created once outside the loop and passed to setMatIdSet for each non-material entry, so
        // it gathers materials from all of those entries.
        Set<Object> matIds = new HashSet<>(100);

        for (Map.Entry<String, DiffAllocParamterEntry> entry : entrysMap.entrySet()) {
            Set<String> existedAllDims = new HashSet<>();
            Set<String> allocDimKeyCols = new HashSet<>();
            List<Map<String, Object>> allocDimValsList = new ArrayList<>(16);
            //物料级别并且物料在本批次中
            if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFF_ALLOC_DIMS_ISMAT, entry.getValue().getCalOrgId().toString())) {
                for (Map<String, Object> allocDimsInfoMap : entry.getValue().getAllocDimValsList()) {
                    // Rows whose material is not in this batch are skipped.
                    if (!currBatchDms.contains(allocDimsInfoMap.get("material"))) {
                        continue;
                    }
                    StringBuilder dimKey = new StringBuilder();
                    // Builds a duplicate key by joining the dimension values with "@"; for
                    // material 101 and lot A it is "101@A@". Only the first row with each key is
                    // kept.
                    for (String dim : diffallocDims.split(",")) {
                        dimKey.append(allocDimsInfoMap.get(dim)).append("@");
                    }
                    if (!existedAllDims.contains(dimKey.toString())) {
                        existedAllDims.add(dimKey.toString());
                        allocDimValsList.add(allocDimsInfoMap);
                        StringBuilder costDomainStr = new StringBuilder();
                        // Values are concatenated in sorted dimension order with no separator,
                        // then hashed with CommonUtils.getSHA256Base64Str to form the cost-domain
                        // key.
                        for (String field : dimsKeys) {
                            if ("calorg".equals(field)) {
                                costDomainStr.append(entry.getValue().getCalOrgId());
                            } else if ("costaccount".equals(field)) {
                                costDomainStr.append(entry.getValue().getCostAccountId());
                            } else {
                                if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
                                    costDomainStr.append(allocDimsInfoMap.get(field));
                                }
                            }
                        }
                        String keyCol = CommonUtils.getSHA256Base64Str(costDomainStr.toString());
                        allocDimKeyCols.add(keyCol);
                    }
                }
                Map<String, DiffAllocParamterEntry> entityEntry = newFixedParam.getEntityEntry();
                DiffAllocParamterEntry diffAllocParamterEntry = entityEntry.get(entry.getKey());
                diffAllocParamterEntry.setAllocDimValsList(allocDimValsList);
                diffAllocParamterEntry.setAllocDimKeyCols(allocDimKeyCols);
                // At material level, the batch itself is the entry's material id set.
                diffAllocParamterEntry.setMatIdSet(currBatchDms);
                continue;
            }

            //非物料级别需要遍历每一行
            for (Map<String, Object> allocDimsInfoMap : entry.getValue().getAllocDimValsList()) {
                StringBuilder dimKey = new StringBuilder();
                for (String dim : diffallocDims.split(",")) {
                    dimKey.append(allocDimsInfoMap.get(dim)).append("@");
                }
                if (!existedAllDims.contains(dimKey.toString())) {
                    existedAllDims.add(dimKey.toString());
                    StringBuilder costDomainStr = new StringBuilder();
                    for (String field : dimsKeys) {
                        if ("calorg".equals(field)) {
                            costDomainStr.append(entry.getValue().getCalOrgId());
                        } else if ("costaccount".equals(field)) {
                            costDomainStr.append(entry.getValue().getCostAccountId());
                        } else {
                            if (CAlSYS_DIFFALLOC_DIMS.contains(field)) {
                                costDomainStr.append(allocDimsInfoMap.get(field));
                            }
                        }
                    }
                    String keyCol = CommonUtils.getSHA256Base64Str(costDomainStr.toString());
                    // In non-material mode the batch members are these hashed keys, so partialDm
                    // must have been built with the same field order and hashing.
                    if (currBatchDms.contains(keyCol)) {
                        allocDimKeyCols.add(keyCol);
                        allocDimValsList.add(allocDimsInfoMap);
                        matIds.add(allocDimsInfoMap.get("material"));
                    }
                }
            }
            Map<String, DiffAllocParamterEntry> entityEntry = newFixedParam.getEntityEntry();
            DiffAllocParamterEntry diffAllocParamterEntry = entityEntry.get(entry.getKey());
            diffAllocParamterEntry.setAllocDimValsList(allocDimValsList);
            diffAllocParamterEntry.setAllocDimKeyCols(allocDimKeyCols);
            diffAllocParamterEntry.setMatIdSet(matIds);
        }

        return newFixedParam;

    }

    /**
     * Given retry count "2", it strips the prefix formatted with 1 from the previous job name and
     * adds the prefix formatted with 2. The new job reuses the existing parameter record through
     * paramid and is flagged as a retry.
     */
    private void reSendTask(Long calTaskId, Map<String, Object> paramMap, String[] retryTaskInfos, Set<String> schTaskIds) {
        String appId = (String) paramMap.get("appId");
        String taskClass = (String) paramMap.get("taskClass");
        String taskdefineid = (String) paramMap.get("taskdefineid");
        String opNameStartflag = ResManager.loadKDString("重试第%1$s次，", "DiffAllocHelper_4", "fi-calx-algox");
        // retryTaskInfos[0] must be numeric, or parseInt throws NumberFormatException.
        String oldOpNameStartflag = String.format(opNameStartflag, Integer.parseInt(retryTaskInfos[0]) - 1);
        String newOpName = retryTaskInfos[1].replace(oldOpNameStartflag, "");
        String newOpNameStartflag = String.format(opNameStartflag, retryTaskInfos[0]);
        Map<String, Object> jobParams = new HashMap<>();
        jobParams.put("paramid", calTaskId);
        jobParams.put("batchInfo", "retryAlloc");
        jobParams.put("retry", "true");
        JobInfo job = new JobInfo();
        job.setName(newOpNameStartflag + newOpName);
        job.setTaskDefineId(taskdefineid);
        job.setJobType(JobType.getJobType(JOBTYPE));
        job.setParams(jobParams);
        job.setAppId(appId);
        job.setTaskClassname(taskClass);
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        String schTaskId = JobClient.dispatch(job);
        schTaskIds.add(schTaskId);
        // Removing the replaced scheduler id keeps taskIds at one id per batch, which the
        // completion count in execute compares with the batch count.
        schTaskIds.remove(String.valueOf(retryTaskInfos[2]));
        // Increments the retry count and stores the new scheduler id on the same parameter record.
        String updateSql = "UPDATE t_cal_taskparam SET Fretrycount = Fretrycount + 1,fschedulelogid = " + schTaskId + " where fid = " + calTaskId + ";";
        DB.execute(CommonUtils.getCalDBRouteKey(), updateSql);
    }
}
