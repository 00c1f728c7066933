/*
 * Runs outbound cost calculation for moving-average and FIFO cost accounts as a distributed AlgoX
 * job, recording each stage in a cal_progress record linked to a cal_task. The one-argument
 * constructor loads that task and progress, and calCulateOutAsync only dispatches a background job
 * that carries the serialized parameters. calCulateOut is the synchronous entry: it takes
 * per-account distributed locks, turns off sync settings and prepares FIFO opening balances, then
 * hands off to doCalculateOut. doCalculateOut runs optional pre-checks, builds the dataflow
 * through calculateByNomal, commits the session, updates balances from the returned ids and runs
 * optional post-checks. Finally blocks undo settings, locks and cache entries and set progress to
 * 100.
 */
package kd.fi.calx.algox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.BizTypeConstant;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.BuildCostRecordUpdateInfoFunction;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.function.CostAdjustDeleteFunction;
import kd.fi.calx.algox.function.CostRecordUpdateFunction;
import kd.fi.calx.algox.function.FilterCostAdjustForCalcFunction;
import kd.fi.calx.algox.function.FilterCostAdjustForDeleteFunction;
import kd.fi.calx.algox.function.GroupIdBakFunction;
import kd.fi.calx.algox.function.GroupRecordAggFunction;
import kd.fi.calx.algox.function.MatchCalRangeFunction;
import kd.fi.calx.algox.function.MatchGroupDataFunction;
import kd.fi.calx.algox.function.MoveAddAccountTypeFunction;
import kd.fi.calx.algox.function.SubElementCostDealFunction;
import kd.fi.calx.algox.groupbill.CalXProfitAddPriceHelper;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalGroupAccountHelper;
import kd.fi.calx.algox.helper.CalOutLockHelper;
import kd.fi.calx.algox.helper.CalServiceHelper;
import kd.fi.calx.algox.helper.CalculateOutHelper;
import kd.fi.calx.algox.helper.CalculateParamHelper;
import kd.fi.calx.algox.helper.CostAccountGroupRecordHelper;
import kd.fi.calx.algox.helper.CostElementHelper;
import kd.fi.calx.algox.helper.CustomEventCallHelper;
import kd.fi.calx.algox.helper.FIFOPeriodDataCalculate;
import kd.fi.calx.algox.helper.SmartSortInvokeHelper;
import kd.fi.calx.algox.helper.StopSyncSettingModifyHelper;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.algox.util.DataSetUtil;

import org.apache.flink.util.SerializedThrowable;

/**
 * 移动平均(实时)出库核算服务类
 */
public class MoveAvgIntimeCalculateOutService {

    private static final Log logger = LogFactory.getLog(MoveAvgIntimeCalculateOutService.class);

    /**
     * Prefix joined with a cost account id to form both the distributed lock name and the
     * app-cache key that holds the locking user's name, e.g. prefix + 42 for account 42.
     */
    private static final String DLOCK_KEY = "calx_calculateout#";

    /**
     * Check task id passed to the check service for the pre-calculation check ("D") and used again
     * by getCheckStatus to find that check's result rows.
     */
    private static final Long CHECKBEFORETASK_ID = 1228995490352290816L;

    /**
     * Check task id for the post-calculation check ("E"), used the same way as the pre-check id.
     */
    private static final Long CHECKAFTERTASK_ID = 1234050040448761856L;

    /**
     * Writes a JSON array of head ids into the task row; only a sub-task under the new balance
     * model executes it, instead of updating balances itself.
     */
    public final static String WRITE_HEADID_SQL = "update t_cal_task set fresultparams_tag = ? where fid = ? ";

    /**
     * Set only by the one-argument constructor; with the no-argument constructor it stays null,
     * and calCulateOutAsync then sends a null taskid.
     */
    private String taskId;

    /**
     * Null when the no-argument constructor is used, in which case every setProgress and
     * setProgressStatus call returns without saving anything.
     */
    private DynamicObject progressInfo;

    private DynamicObject taskInfo;

    /**
     * Step id to progress entry row; the setProgress methods look entries up here, so every
     * non-zero step id they receive must be the id of a step in the loaded progress entries.
     */
    private Map<Long, DynamicObject> progressEntryMap = new HashMap<>(16);

    /**
     * Reset at the start of each stage; the elapsed milliseconds stored on a finished step are the
     * current time minus this value.
     */
    private long startTime = 0L;

    /**
     * Read once per instance; chunk size for balance updates (multiplied by the thread count in
     * the new balance model).
     */
    private Integer BALUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);

    /**
     * Read once per instance and handed to CostRecordUpdateFunction as its write batch size.
     */
    private Integer COSTRECORDUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTRECORDUPDATE_BATCHSIZE);

    public MoveAvgIntimeCalculateOutService() {
    }

    /**
     * Loads the task and the progress record whose taskid equals this task id, then indexes the
     * progress entries by step id so stages can be addressed without scanning the entry
     * collection.
     */
    public MoveAvgIntimeCalculateOutService(String taskId){
        this.taskId = taskId;
        this.taskInfo = BusinessDataServiceHelper.loadSingle(taskId, MetadataServiceHelper.getDataEntityType("cal_task"));
        QFilter q = new QFilter("taskid","=",Long.valueOf(taskId));
        this.progressInfo = BusinessDataServiceHelper.loadSingle("cal_progress", "id,progress,entry.status,entry.time,entry.step,entry.errorinfo,entry.errorinfo_tag", q.toArray());
        for(DynamicObject entry : this.progressInfo.getDynamicObjectCollection("entry")){
            progressEntryMap.put(entry.getDynamicObject("step").getLong("id"),entry);
        }
    }

    /**
     * Serializes the parameters to JSON (an IOException becomes a KDBizException) and dispatches a
     * background job that runs CalculateOutTask with param, taskid and calnumber. The job name
     * carries the current user's name, and the value JobClient.dispatch returns is passed back
     * unchanged.
     */
    public String calCulateOutAsync(CalCulateOutParams param) {
        // 提交后台任务
        Map<String, Object> jobParams = new HashMap<>();
        try {
            jobParams.put("param", JSONUtils.toString(param));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        jobParams.put("taskid", taskId);
        jobParams.put("calnumber", param.getCalNumber());
        JobInfo job = new JobInfo();
        String OpName = String.format(ResManager.loadKDString("出库核算 操作人: %1$s",
                "CalculateOutCostPlugin_8", "fi-calx-algox", new Object[0]), RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId("2TEF93NS2PXT");
        job.setRunByLang(Lang.get());
        job.setJobType(CalculateParamHelper.getJobType());
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        return JobClient.dispatch(job);
    }

    /**
     * Same dispatch as the single-job variant, but calnumber is the supplied timestamp string
     * instead of param.getCalNumber(), and the job name shows the batch as "batch/size", e.g.
     * batch 2 of 5 gives "2/5".
     */
    public String calCulateOutAsync(CalCulateOutParams param, int batch, int size, String timestampStr) {
        // 提交后台任务
        Map<String, Object> jobParams = new HashMap<>();
        try {
            jobParams.put("param", JSONUtils.toString(param));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        jobParams.put("taskid", taskId);
        jobParams.put("calnumber", timestampStr);
        JobInfo job = new JobInfo();
        String OpName = ResManager.loadKDString("出库核算【%1$s】第【%2$s】批，操作人:%3$s", "CalculateOutCostPlugin_20",
                "fi-calx-algox", new Object[0]);
        OpName = String.format(OpName, timestampStr, batch + "/" + size, RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId("2TEF93NS2PXT");
        job.setJobType(CalculateParamHelper.getJobType());
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        return JobClient.dispatch(job);
    }

    /**
     * 移动平均（分批次）（全量批量 ）出库核算算法
     */
    public void calCulateOut(CalCulateOutParams param) throws KDBizException {
        // Progress 10 with step id 0 closes no step and only marks the first stage as running
        // (status "C").
        startTime = System.currentTimeMillis();
        setProgress(10, 0L, 0L, null, 1047020178682303488L);

        CalOutDataRangeHolder holder = null;
        CommonInfo commonInfo = null;
        // Becomes true only after addLock returns, so a failure before that point never triggers
        // releaseLock.
        boolean syncSettingLocked = false;
        Map<String, Integer> runningModeMap = param.getRunningModeMap();

        // add the lock of out cal
        List<DLock> lockList = new ArrayList<>(16);
        List<String> lockStrings = new ArrayList<>(16);
        IAppCache calCache = AppCache.get("cal");
        String userName = RequestContext.get().getUserName();
        try {
            try {
                // Sub-tasks skip both branches. Under the old sort algorithm the group records are
                // refreshed. Under the new one, locks are taken through CalOutLockHelper before
                // the data range is built, and any conflict aborts with a message built from the
                // conflicting accounts.
                if (!param.isSubTask() && !SmartSortInvokeHelper.isNewSortAlgorithm()) {
                    CostAccountGroupRecordHelper.refreshGroupRecordByTime();
                }
                if (!param.isSubTask() && SmartSortInvokeHelper.isNewSortAlgorithm()) {
                    Map<Long, String> runningTaskMap = getRunningTaskCostAccountIds();
                    Map<Long, String> acctInfoCache = new HashMap<>();
                    Map<Long, String> newAlgoLockConflicts =
                            CalOutLockHelper.acquireWccLocks(param, runningTaskMap, lockList, lockStrings, calCache, userName, acctInfoCache);
                    if (!newAlgoLockConflicts.isEmpty()) {
                        throw new KDBizException(CalOutLockHelper.buildConflictMessage(newAlgoLockConflicts, acctInfoCache));
                    }
                    SmartSortInvokeHelper.invokeSmartSortBeforeLock(param);
                }
                // The holder turns the parameters into the cost accounts, calculation ranges and
                // org-to-period map that every later stage reads.
                holder = new CalOutDataRangeHolder(param);
                Set<Long> costAccountIds = holder.getCostAccountSet();
                // Built before any old-algorithm lock is taken, so its parameter and element
                // queries run even when the lock check later fails.
                commonInfo = buildCommonInfo(param, holder);
                setProgress(15);
                if (!param.isSubTask()){
                    // 按成本账簿加锁，账簿下已有运行中的出库核算任务时报错
                    if (!SmartSortInvokeHelper.isNewSortAlgorithm()) {
                        // Old-algorithm locking. For each cost account, useName ends up non-null
                        // when tryLock fails (cached user name, or "" if none is cached) or when a
                        // running main task already covers the account; either case aborts.
                        // Example: tryLock succeeds for account 42 but another main task lists 42,
                        // so the error is still raised. The user is recorded in the cache only
                        // when both checks pass.
                        Map<Long, String> runningTaskCostAccountMap = getRunningTaskCostAccountIds();
                        for (Long costAccountId : costAccountIds) {
                            String lockKey = DLOCK_KEY + costAccountId;
                            DLock lock = DLock.create(lockKey);
                            lockList.add(lock);
                            String useName = null;
                            if (!lock.tryLock()) {
                                useName = calCache.get(lockKey, String.class);
                                if (useName == null) {
                                    useName = "";
                                }
                            }
                            if (runningTaskCostAccountMap.get(costAccountId) != null) {
                                useName = runningTaskCostAccountMap.get(costAccountId);
                            }
                            if (useName != null) {
                                String msg = String
                                        .format(ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的出库核算任务，请稍后再试。",
                                                "CalculateOutService_5", "fi-calx-algox", new Object[0]), holder.getCostAccountMap().get(costAccountId).getCostAccountName());
                                throw new KDBizException(msg);
                            } else {
                                lockStrings.add(lockKey);
                                calCache.put(lockKey, userName);
                            }
                        }
                    }
                    // 出库时禁用生成单据 , 非成本计算
                    addLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
                    syncSettingLocked = true;
                    // 算法初始化 , 初始化 FIFO 类型期初结余
                    if (0 != runningModeMap.get(AccountTypeEnum.FIFO.getValue())) {
                        calFIFOBalBegin(holder);
                    }
                    // Runs only when requested by the parameters and when the common info reports
                    // rework as enabled.
                    if (param.isInvockCostprice4Rework() && commonInfo.enableRework()) {
                        commonInfo.invockCostprice4Rework(param);
                    }
                }
            } catch (KDBizException e) {
                setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime,
                        CommonUtils.getLogMessage(e), 0L);
                throw e;
            } catch (Throwable t) {
                logger.error("出库核算出现异常", t);
                setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime,
                        CommonUtils.getLogMessage(t), 0L);
                throw t;
            }

            // Runs outside the setup try/catch, because doCalculateOut records its own stage
            // failures.
            doCalculateOut(param, holder, commonInfo);
        } finally {
            // 出库完成,启用启用生成单据 , 非成本计算
            try {
                // Sync settings are re-enabled only by a main task and only once addLock has run,
                // using the same organisation set that addLock used.
                if (!param.isSubTask() && holder != null && syncSettingLocked) {
                    releaseLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
                }
            } finally {
                // Inside a nested finally, so locks and cache keys are released even if
                // releaseLock throws.
                for (DLock lock : lockList) {
                    lock.close();
                }
                for (String lockString : lockStrings) {
                    calCache.remove(lockString);
                }
                // 完成之后记录进度到100%
                setProgress(100);
                if (taskInfo != null) {
                    CalculateOutHelper.setSubTaskFinalStatus(taskInfo);
                }
            }
            Algo.closeAllDataSet();
        }

    }

    /**
     * Collects main tasks (ismaintask 1) with status "B" and tasktype "A" that started after this
     * moment yesterday. Each task's params_tag is deserialized and only the cost account of its
     * first entry is taken. Tasks that fail to deserialize are logged and skipped, and if two
     * tasks share an account the later one's creator overwrites the earlier.
     */
    private Map<Long, String> getRunningTaskCostAccountIds() {
        Map<Long, String> runningTaskCostAccountIdMap = new HashMap<>(16);
        Calendar now = Calendar.getInstance();
        // Lenient Calendar arithmetic: on the first of a month, day 0 rolls back to the last day
        // of the previous month, so the cutoff is always 24 hours ago.
        now.set(Calendar.DATE, now.get(Calendar.DATE) - 1);
        QFilter mainTaskFilter = new QFilter("ismaintask", "=", "1");
        mainTaskFilter.and("starttime", ">", now.getTime());
        mainTaskFilter.and("status", "=", "B");
        mainTaskFilter.and("tasktype", "=", "A");
        DynamicObject[] allMainTasks = BusinessDataServiceHelper.load("cal_task", "id,calnumber,params_tag,creator.name",
                mainTaskFilter.toArray());
        for (DynamicObject mainTask : allMainTasks) {
            String params = mainTask.getString("params_tag");
            try {
                CalCulateOutParams runningParam = (CalCulateOutParams) kd.bos.util.JSONUtils.cast(params, CalCulateOutParams.class);
                Long runnintCostAccountId = runningParam.getEntrys().values().iterator().next().getCostAccountId();
                runningTaskCostAccountIdMap.put(runnintCostAccountId, mainTask.getString("creator.name"));
            } catch (IOException e) {
                logger.error("获取运行中的出库核算任务成本账簿反序列化错误", e);
            }

        }
        return runningTaskCostAccountIdMap;
    }

    /**
     * Calls modifySetting with true for each of the two account types whose running-mode count is
     * non-zero; runningModeMap must contain both keys.
     */
    private void addLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
        // 出库时禁用生成单据
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()).intValue() != 0){
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), true);
        }
        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()).intValue() != 0){
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), true);
        }
    }

    /**
     * Mirror of addLock with false as the last argument, applied under the same two running-mode
     * conditions.
     */
    private void releaseLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
        // 出库完成,启用生成单据
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()).intValue() != 0){
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), false);
        }
        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()).intValue() != 0){
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), false);
        }
    }

    /**
     * Orchestrates the calculation stages and records progress at 20, 50, 55, 80, 95 and 100. A
     * failed or erroring pre-check returns without calculating, while the post-check outcome is
     * only recorded and never stops the method.
     */
    private void doCalculateOut(CalCulateOutParams param, CalOutDataRangeHolder holder, CommonInfo commonInfo) {
        // Gathers the operation flags returned by new-model balance updates so the final wait can
        // cover them; under the old model it stays empty.
        Set<String> balUpdateOpFlags = new HashSet<>(16);
        // 调用核算前检查项的接口,D.前成本核算数据检查
        if (param.getCheckItems().get("D") != null) {
            // Closes the first stage with its elapsed time and marks the pre-check stage as
            // running.
            setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, null,
                    1229515981550833664L);
            startTime = System.currentTimeMillis();
            try {
                Map<String, Map<Integer, Object>> calOutRangeMap =
                        getCalOutRangeMap(holder, commonInfo.isVoucherdutweightedavgat());
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalOutDataCheckService",
                        "doCalOutDataCheck", new Object[]{calOutRangeMap, param.getCheckItems().get("D"),
                                taskId, CHECKBEFORETASK_ID });
                String checkStatus = getCheckStatus(CHECKBEFORETASK_ID);
                // 前业务规则检查，检查通过查告警，不通过页面报错
                if("A".equals(checkStatus) || "E".equals(checkStatus)) {
                    setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime, null,
                            1043473988375819264L);
                    setProgressStatus(1229515981550833664L, checkStatus);
                }else {
                    // Any non-empty error text sets the step to "B"; here the literal "fail" is
                    // stored as the error info and calculation is skipped.
                    setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime, "fail",
                            0L);
                    return;
                }
            } catch (Exception e) {
                // The exception is recorded and logged but not rethrown, so the caller's final
                // block still runs normally.
                setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime, e.getMessage(), 0L);
                logger.info("出库核算(前)执行检查项微服务出错:", e);
                return;
            }
        }else {
            // No pre-check configured: the first stage closes and calculation is marked as the
            // next running stage.
            setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, null,
                    1043473988375819264L);
        }
        startTime = System.currentTimeMillis();
        // 移动平均出库核算逻辑代码
        JobSession session = AlgoX.createSession("kd.fi.calx.algox.MoveAvgIntimeCalculateOutService");
        // Parallelism of the distributed job comes from a database parameter.
        session.getContext().setParallelism(CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALCULATEOUT_PARALLEL_COUNT));
        //本次计算的范围， 材料、库存组织、成本账簿、期间、时间范围。
        DataInputFactory factory = new DataInputFactory(holder, param);
        // Only builds the dataflow graph; nothing executes until session.commit.
        String resultId = calculateByNomal(param, holder, commonInfo, session, factory);
        try {
            setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime, null,
                    1043474328139609088L);
            logger.info("出库核算取数以及分布式计算拓扑结构构建耗时:" + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            try {
                // 提交 session，开始执行相应的任务
                session.commit(10, TimeUnit.HOURS);
                logger.info("出库核算分布式计算耗时:" + (System.currentTimeMillis() - startTime));
            } catch (Exception e) {
                logger.error("出库核算取数以及分布式计算拓扑结构异常", e);
                setProgress(80, 1043474328139609088L, System.currentTimeMillis() - startTime,
                        CommonUtils.getLogMessage(e), 0L);
                throw e;
            } finally {
                if (factory != null) {
                    factory.closeBizGroup();
                }
            }
            setProgress(80, 1043474328139609088L, System.currentTimeMillis() - startTime, null,
                    1043474456359482368L);
            startTime = System.currentTimeMillis();
            //更新回执
            try {
                // Reads the output registered under resultId inside calculateByNomal; its layout
                // comes from buildEntryIdMeta.
                DataSet recordEntryIdSet = session.readDataSet(resultId);
                Integer maxSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COST_UPDATE_NOTICE_OPENDETAIL_COUNT);
                boolean isDetail = true;
                // 根据写回结果，获取对应的分录id和表头id
                // 销售出库单据类型编码
                Set<String> salOutBillNums = getSalOutBillNums();
                Set<Long> recordIds = new HashSet<>(10000);
                Set<Long> entryIdSet = new HashSet<>(16);
                Set<Long> headIdSet = new HashSet<>(16);
                List<String> fieldList = new ArrayList<>(20);
                Collections.addAll(fieldList, recordEntryIdSet.getRowMeta().getFieldNames());
                for (Row row : recordEntryIdSet) {
                    String billTypeNum = row.getString("billtypenum");
                    // The size check runs before the row's id is added, so isDetail flips on the
                    // row after the set exceeds maxSize. Example: with maxSize 2, the fourth row
                    // sees 3 ids and turns detail off.
                    if(recordIds.size() > maxSize) {
                        isDetail = false;
                    }
                    entryIdSet.add(row.getLong("entryid"));
                    // Head ids are taken from "headid" when the result has that column, otherwise
                    // from "id". Only rows whose bill type number is an enabled sales outbound
                    // type go into recordIds, while every row feeds entryIdSet and headIdSet.
                    if (fieldList.contains("headid")) {
                        if (salOutBillNums.contains(billTypeNum)) {
                            recordIds.add(row.getLong("headid"));
                        }
                        headIdSet.add(row.getLong("headid"));
                    } else {
                        if (salOutBillNums.contains(billTypeNum)) {
                            recordIds.add(row.getLong("id"));
                        }
                        headIdSet.add(row.getLong("id"));
                    }
                }
                // 触发出库核算自定义事件
                CustomEventCallHelper.calDeliveryAccEventCall(holder, isDetail, recordIds, taskId);
                // 更新余额表
                if (!headIdSet.isEmpty() && !entryIdSet.isEmpty()) {
                    boolean isNewBalance =  CalBalanceModelHelper.isNewBalance();
                    if (isNewBalance && param.isSubTask()) {
                        // 子任务保存表头id,供后续更新余额使用
                        try {
                            String str = JSONUtils.toString(headIdSet);
                            DB.execute(CommonUtils.getCalDBRouteKey(), WRITE_HEADID_SQL, new Object[]{str, Long.valueOf(taskId)});
                        } catch (IOException e) {
                            throw new KDBizException(e.getMessage());
                        }
                    } else if (isNewBalance && !param.isSubTask()){
                        // 按表头id分批更新余额
                        Integer THREAD_COUNT = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALX_UPDATE_BAL_THREAD_COUNT);
                        Set<Long> partSet = new HashSet<>(BALUPDATE_BATCHSIZE * THREAD_COUNT);
                        for (Long id : headIdSet) {
                            partSet.add(id);
                            if (partSet.size() >= BALUPDATE_BATCHSIZE * THREAD_COUNT) {
                                balUpdateOpFlags.addAll(new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST));
                                partSet.clear();
                            }
                        }
                        if (!partSet.isEmpty()) {
                            balUpdateOpFlags.addAll(new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST));
                        }
                    } else {
                        // Old model chunks entry ids by BALUPDATE_BATCHSIZE alone; the leftover
                        // partial chunk is flushed after the loop.
                        Set<Long> partSet = new HashSet<>(BALUPDATE_BATCHSIZE);
                        for (Long id : entryIdSet) {
                            partSet.add(id);
                            if (partSet.size() >= BALUPDATE_BATCHSIZE) {
                                commonInfo.getBalanceCalculator().updateBalance4Others(partSet.toArray(),
                                        BalanceSourceEnum.CAL_OUTCOST);
                                partSet.clear();
                            }
                        }
                        if (!partSet.isEmpty()) {
                            commonInfo.getBalanceCalculator().updateBalance4Others(partSet.toArray(),
                                    BalanceSourceEnum.CAL_OUTCOST);
                        }
                    }
                }
                logger.info("出库核算余额更新共" + entryIdSet.size() + "条记录，耗时:" + (System.currentTimeMillis() - startTime));
            } catch (Exception e) {
                // Failures while reading results or updating balances mark the stage failed at 95
                // and propagate.
                setProgress(95, 1043474456359482368L, System.currentTimeMillis() - startTime,
                        CommonUtils.getLogMessage(e), 0L);
                throw e;
            }
        } catch (AlgoException e) {
            // Turns a distributed-job failure into the KDBizException carried in its cause chain
            // when there is one, otherwise rethrows the AlgoException.
            analysisException(e);
        }
        // E、后成本核算数据检查
        if (param.getCheckItems().get("E") == null) {
            setProgress(100, 1043474456359482368L, System.currentTimeMillis() - startTime, null,
                    0L);
        } else {
            setProgress(95, 1043474456359482368L, System.currentTimeMillis() - startTime, null,
                    1234070852702711808L);
            startTime = System.currentTimeMillis();
            try {
                Map<String, Map<Integer, Object>> calOutRangeMap =
                        getCalOutRangeMap(holder, commonInfo.isVoucherdutweightedavgat());
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalOutDataCheckService",
                        "doCalOutDataCheck", new Object[]{calOutRangeMap, param.getCheckItems().get("E"),taskId,
                                CHECKAFTERTASK_ID });
                String checkStatus = getCheckStatus(CHECKAFTERTASK_ID);
                // 后业务规则检查
                if("A".equals(checkStatus) || "E".equals(checkStatus)) {
                    setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime, null,
                            0L);
                    setProgressStatus(1234070852702711808L, checkStatus);
                }else {
                    setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime, "fail",
                            0L);
                }
            } catch (Exception e) {
                setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime, e.getMessage(), 0L);
                logger.info("出库核算（后）执行检查项微服务出错:", e);
            }
        }

        // 等待余额更新
        new BalanceInvokeHelper().waitingBalUpdate("cal_bal",balUpdateOpFlags);
    }

    /**
     * Wires the whole calculation as DataSetX transformations and returns the id of the output
     * that receives the updated entry ids. Any exception while building marks the calculation
     * stage failed at 55 and is rethrown.
     */
    private String calculateByNomal(CalCulateOutParams param , CalOutDataRangeHolder holder, CommonInfo commonInfo , JobSession session , DataInputFactory factory){
        String resultId = null;
        try {
            Map<Long , CostSubElement> elementMap = commonInfo.getElementMap();
            //成本调整单数据
            DataSetX costAdjustBizData = session.fromInput(factory.createCostAdjustBizDataInput());
            // Each cost adjustment entry is reduced per entry id so its sub-element costs are
            // folded by SubElementCostDealFunction with the ordered element map.
            costAdjustBizData = costAdjustBizData.groupBy(new String[]{"entryid"}).reduceGroup(new SubElementCostDealFunction(costAdjustBizData.getRowMeta(), elementMap));
            // Constant "0" group columns give these rows the same extra columns that cost records
            // get from the group join below, so the later union lines up.
            costAdjustBizData = costAdjustBizData.addFields(new Field[]{new Field("groupid", DataType.StringType),new Field("grouptype", DataType.StringType)} , new Object[]{"0","0"});
            // 需删除的成本调整单
            DataSetX groupBillCostAdjustData = costAdjustBizData.filter(new FilterCostAdjustForDeleteFunction(costAdjustBizData.getRowMeta(), holder));
            groupBillCostAdjustData = groupBillCostAdjustData.groupBy(new String[]{"id"})
                    .reduceGroup(new CostAdjustDeleteFunction(groupBillCostAdjustData.getRowMeta(), commonInfo.getBalanceCalculator(), commonInfo.getRunningModeMap()));
            // 参与计算的成本调整分录
            costAdjustBizData = costAdjustBizData.filter(new FilterCostAdjustForCalcFunction(costAdjustBizData.getRowMeta(), holder));
            //组内成本记录bizData
            DataSetX costRecordBizData = session.fromInput(factory.createCostRecordBizDataInput(null));
            costRecordBizData = costRecordBizData.groupBy(new String[]{"entryid"}).reduceGroup(new SubElementCostDealFunction(costRecordBizData.getRowMeta(), elementMap));
            DataSetX billGroupRecordData = session.fromInput(factory.createBillGroupInput());
            // Left join, so cost records outside any bill group keep their rows with null groupid
            // and grouptype.
            costRecordBizData = costRecordBizData.leftJoin(billGroupRecordData).on("entryid", "groupentryid")
                    .select(DataSetUtil.getAllFieldStr(costRecordBizData), new String[]{"groupid","grouptype"});
            //初始化余额
            DataSetX balanceBizData = session.fromInput(factory.createBalanceBizDataInput());
            String[] groupFields = new String[] {"entryid","periodid"};
            RowMeta balMeta = balanceBizData.getRowMeta();
            GroupReduceFunction func = new SubElementCostDealFunction(balMeta, elementMap);
            // Old model groups balances by entryid and periodid. The new model groups by the
            // balance dimension fields plus periodid, and reduces with both the business-data meta
            // and the balance meta so output rows follow the business layout.
            if(CalBalanceModelHelper.isNewBalance()){
                groupFields = (CalBalanceModelHelper.getDimFields(false)+",periodid").split(",");
                balMeta = factory.getBizDataMeta();
                func = new SubElementCostDealFunction(balMeta, balanceBizData.getRowMeta(), elementMap);
            }
            balanceBizData = balanceBizData.groupBy(groupFields)
                    .reduceGroup(func);
            balanceBizData = balanceBizData.addFields(new Field[]{new Field("groupid", DataType.StringType),new Field("grouptype", DataType.StringType)} , new Object[]{"0","0"});

            //基础核算数据
            DataSetX allData = costRecordBizData.union(costAdjustBizData).union(balanceBizData);
            //填入物料组编号
            DataSetX materialGroupNoSet = session.fromInput(factory.createMaterialGroupNoInput());
            allData = allData.leftJoin(materialGroupNoSet).on("material","material").select(DataSetUtil.getAllFieldStr(allData),new String[]{"materialGroupNo"});
            // Expands rows against the cost accounts and calculation ranges; only rows whose
            // accountType is 'C' are kept afterwards.
            allData = allData.flatMap(new MatchCalRangeFunction(allData.getRowMeta(),holder.getCostAccountMap(),holder.getCalOutRangeList()));
            allData = allData.filter("accountType = 'C'");
            //组内成本记录
            DataSetX billGroupRecordDataCopy = session.fromInput(factory.createBillGroupInput());
            //业务数据，核算范围内
            DataSetX notSplitedAllData = session.fromInput(factory.createAllGroupData());
            notSplitedAllData = notSplitedAllData.groupBy(new String[]{"entryid"}).reduceGroup(new SubElementCostDealFunction(notSplitedAllData.getRowMeta(), elementMap));
            notSplitedAllData = notSplitedAllData.leftJoin(materialGroupNoSet).on("material","material").select(DataSetUtil.getAllFieldStr(notSplitedAllData),new String[]{"materialGroupNo"});
            notSplitedAllData = notSplitedAllData.flatMap(new MatchGroupDataFunction(notSplitedAllData.getRowMeta(),holder.getCostAccountMap()));
            //组内成本记录关联业务数据 --> 组内业务记录
            //按照组聚合，在内存中计算成本之和
            billGroupRecordDataCopy = billGroupRecordDataCopy.join(notSplitedAllData).on("groupentryid", "entryid").select(new String[]{"groupid", "costfields", "costcolumn","iscompleted","grouptype","groupentryid","groupweight","groupoccupiedqty","groupgroupno"},getGroupBizFields(elementMap,notSplitedAllData.getRowMeta()));
            // The joined layout is stored before aggregation so functions holding commonInfo can
            // decode the aggregated group values.
            commonInfo.setGroupInfoRowMeta(billGroupRecordDataCopy.getRowMeta());
            Integer bigGroupBatchSize =(Integer) commonInfo.getParamCache().getParamValue(CalDbParamConstant.BIG_GROUP_BATCHSIZE);
            // One aggregated row per groupid, built by GroupRecordAggFunction with the configured
            // big-group batch size.
            billGroupRecordDataCopy = billGroupRecordDataCopy.groupBy(new String[]{"groupid"}).reduceGroup(new GroupRecordAggFunction(billGroupRecordDataCopy.getRowMeta(),bigGroupBatchSize));
            String[] allFieldStr = DataSetUtil.getAllFieldStr(allData);
            // Rows of rowtype '1' or '2' are reduced per groupid by GroupIdBakFunction and then
            // joined on groupidbak to gain groupinfovalues. All other rows get a single space in
            // that column so both halves union with the same layout.
            DataSetX groupDataSetx = allData.filter("rowtype in ('1','2')");
            groupDataSetx = groupDataSetx.groupBy(new String[]{"groupid"}).reduceGroup(new GroupIdBakFunction(allData.getRowMeta()));
            groupDataSetx = groupDataSetx.leftJoin(billGroupRecordDataCopy).on("groupidbak", "groupid").select(allFieldStr,new String[]{"groupinfovalues"});
            DataSetX unGroupDataSetx = allData.filter("rowtype not in ('1','2')");
            unGroupDataSetx = unGroupDataSetx.addFields(new Field[]{new Field("groupinfovalues", DataType.StringType)}, new Object[]{" "});
            allData = groupDataSetx.union(unGroupDataSetx);
            // Ids of every enabled cost account whose book type is flagged in-group, queried
            // without restriction to the current calculation range.
            Set<Long> inGroupCostAccounts = new HashSet<>(16);
            QFilter q = new QFilter("enable","=","1");
            q.and("booktype.isingroup","=","1");
            try (DataSet inGroupCostAccountDS=  QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_bd_costaccount","id",q.toArray(),null)){
                for (Row row : inGroupCostAccountDS){
                    inGroupCostAccounts.add(row.getLong("id"));
                }
            }
            //按照物料聚合处理（获取物料变化类业务类型分录的物料）
            String bizTypeIn = String.join(",", new String[]{
                    BizTypeConstant.IM_ADJUSTBILL_MATERIAL.toString(),
                    BizTypeConstant.IM_ADJUSTBILL_OTHER.toString(),
                    BizTypeConstant.IM_ASSEMBBILL_TYPE.toString(),
                    BizTypeConstant.IM_DISASSEMBLBILL_TYPE.toString(),
                    BizTypeConstant.OUTSOURCE_PURCHASE.toString(),
                    BizTypeConstant.OUTSOURCE_PURCHASE_RETURN.toString(),
                    BizTypeConstant.OUTSOURCE_PURCHASE_ADJUST.toString(),
                    BizTypeConstant.NORMAL_OUTSOURCE.toString(),
                    BizTypeConstant.NORMAL_OUTSOURCE_ADJUST.toString(),
                    BizTypeConstant.NORMAL_OUTSOURCE_RETURN.toString()
            });
            String exBizType = CalDbParamServiceHelper.getString("materialChange_biztypeid",null);
            if (StringUtils.isNotEmpty(exBizType)){
                bizTypeIn = bizTypeIn + "," + exBizType;
            }
            // Distinct materials that occur in any of those business types. The left join then
            // flags every row of such a material, whatever its own business type, through a
            // non-null changematerial.
            DataSetX materialData = allData
                    .filter("biztypeid in (" + bizTypeIn + ")")
                    .select(new String[]{"material"})
                    .distinct(new String[]{"material"});
            allData = allData.leftJoin(materialData).on("material", "material")
                    .select(DataSetUtil.getAllFieldStr(allData), new String[]{"material changematerial"});
            DataSetX materialChangeData = allData.filter("changematerial is not null");
            DataSetX unMaterialChangeData = allData.filter("changematerial is null");
            // 增加账簿分组能力
            if (inGroupCostAccounts.isEmpty()) {
                materialChangeData = materialChangeData
                        .groupBy(new String[]{"costaccount", "periodid"})
                        .reduceGroup(new MoveAddAccountTypeFunction(allData.getRowMeta(), commonInfo, holder.getCostAccountMap()));
                unMaterialChangeData = unMaterialChangeData
                        .groupBy(new String[]{"material", "costaccount", "periodid"})
                        .reduceGroup(new MoveAddAccountTypeFunction(allData.getRowMeta(), commonInfo, holder.getCostAccountMap()));
            } else {
                // 组内账簿按账簿类型分组，非组内账簿按账簿和期间分组
                String inGroupCostAccountStr = inGroupCostAccounts.stream().map(String::valueOf).collect(Collectors.joining(","));
                DataSetX inGroupCostAccountData = materialChangeData
                        .filter("costaccount in (" + inGroupCostAccountStr + ")");
                inGroupCostAccountData = inGroupCostAccountData
                        .groupBy(new String[]{"costaccounttype"})
                        .reduceGroup(new MoveAddAccountTypeFunction(allData.getRowMeta(), commonInfo, holder.getCostAccountMap()));
                DataSetX notInGroupCostAccountData = materialChangeData
                        .filter("costaccount not in (" + inGroupCostAccountStr + ")");
                notInGroupCostAccountData = notInGroupCostAccountData
                        .groupBy(new String[]{"costaccount", "periodid"})
                        .reduceGroup(new MoveAddAccountTypeFunction(allData.getRowMeta(), commonInfo, holder.getCostAccountMap()));
                // 合并结果数据集
                materialChangeData = inGroupCostAccountData.union(notInGroupCostAccountData);
                // 组内账簿按物料和账簿类型分组，非组内账簿按物料、账簿和期间分组
                DataSetX inGroupCostAccountData4UnMat = unMaterialChangeData
                        .filter("costaccount in (" + inGroupCostAccountStr + ")");
                inGroupCostAccountData4UnMat = inGroupCostAccountData4UnMat
                        .groupBy(new String[]{"material", "costaccounttype"})
                        .reduceGroup(new MoveAddAccountTypeFunction(allData.getRowMeta(), commonInfo, holder.getCostAccountMap()));
                DataSetX notInGroupCostAccountData4UnMat = unMaterialChangeData
                        .filter("costaccount not in (" + inGroupCostAccountStr + ")");
                notInGroupCostAccountData4UnMat = notInGroupCostAccountData4UnMat
                        .groupBy(new String[]{"material", "costaccount", "periodid"})
                        .reduceGroup(new MoveAddAccountTypeFunction(allData.getRowMeta(), commonInfo, holder.getCostAccountMap()));
                // 合并结果数据集
                unMaterialChangeData = inGroupCostAccountData4UnMat.union(notInGroupCostAccountData4UnMat);
            }
            // Both partitions now carry calculated costs and are merged for writing back.
            DataSetX costUpdateData = unMaterialChangeData.union(materialChangeData);
            // Join on adjustment entry id against bill id selects no columns from the deletion
            // result, so the update rows keep their own layout.
            costUpdateData = costUpdateData.leftJoin(groupBillCostAdjustData)
                    .on("entryid","id")
                    .select(costUpdateData.getRowMeta().getFieldNames(), new String[]{});
            //关联拆分单据数据
            DataSetX splitedAllData = session.fromInput(factory.createAllSplitData());
            splitedAllData = splitedAllData.groupBy(new String[]{"entryid"}).reduceGroup(new SubElementCostDealFunction(splitedAllData.getRowMeta(), elementMap));
            // Attaches split child rows whose ancestorentryid equals the entry, renamed with
            // child* and group* aliases; a left join keeps entries without children.
            costUpdateData = costUpdateData
                    .leftJoin(splitedAllData).on("entryid","ancestorentryid")
                    .select(DataSetUtil.getAllFieldStr(costUpdateData),
                            new String[]{"writeoffperiod",
                                    "writeoffendperiod",
                                    "writeoffstatus",
                                    "id childheadid",
                                    "entryid childid",
                                    "parentid parentid",
                                    "baseqty childbaseqty",
                                    "issplit childissplit",
                                    "isvoucher childisvoucher",
                                    "signnum groupsignnum",
                                    "materialcost childmaterialcost",
                                    "fee childfee",
                                    "processcost childprocesscost",
                                    "manufacturecost childmanufacturecost",
                                    "resource childresource",
                                    "ischargeoff childischargeoff",
                                    "ischargeoffed childischargeoffed"
                            });
            // Collapses the entry and its joined child rows into one update row per entry id.
            costUpdateData = costUpdateData.groupBy(new String[]{"entryid"}).reduceGroup(new BuildCostRecordUpdateInfoFunction(costUpdateData.getRowMeta(), elementMap));
            RowMeta resultMeta = buildEntryIdMeta();
            boolean enableDiffUpdate = CalDbParamServiceHelper.getBoolean("enable_cost_diff_update");
            // Rows are grouped by "mod" and written in batches by CostRecordUpdateFunction, which
            // emits rows in the result layout; the diff flag comes from the
            // enable_cost_diff_update parameter.
            costUpdateData = costUpdateData.groupBy(new String[]{"mod"}).reduceGroup(new CostRecordUpdateFunction(costUpdateData.getRowMeta(), resultMeta, COSTRECORDUPDATE_BATCHSIZE,enableDiffUpdate));
            DataSetOutput resultSet = new DataSetOutput(resultMeta);
            resultId = resultSet.getId();
            costUpdateData.output(resultSet);
        }catch (Exception e){
            setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e),
                    0L);
            throw e;
        }
        return resultId;
    }

    /**
     * Starts at "A", turns "E" on an "A" row, and becomes "B" with an early stop on the first "B"
     * or "C" row. Examples: no rows gives "A"; rows A, A give "E"; rows A, C give "B".
     */
    private String getCheckStatus( Long checkTaskId) {
        String checkStatus = "A";
        QFilter q = new QFilter("checkplan","=",Long.parseLong(taskId));
        q.and("checktask","=",checkTaskId);
        DataSet checkResultDataSet=  QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_datacheck_result","id,entryentity.entrystatus",q.toArray(),null);
        for (Row row : checkResultDataSet){
            String result = row.getString("entryentity.entrystatus");
            if ("B".equals(result) || "C".equals(result)){
                checkStatus = "B";
                break;
            }else if ("A".equals(result)){
                checkStatus = "E";
            }
        }
        return checkStatus;
    }

    /**
     * Layout of the rows CostRecordUpdateFunction emits; after commit, doCalculateOut reads
     * entryid, headid and billtypenum from them.
     */
    private RowMeta buildEntryIdMeta() {
        Field[] resultFields = new Field[]{
                new Field("entryid", DataType.LongType),
                new Field("headid", DataType.LongType),
                new Field("billtypenum", DataType.StringType),
                new Field("rptid", DataType.LongType),
                new Field("costdomainid", DataType.StringType),
                new Field("unitactualcost", DataType.BigDecimalType),
                new Field("unitmaterialcost", DataType.BigDecimalType),
                new Field("unitfee", DataType.BigDecimalType),
                new Field("unitprocesscost", DataType.BigDecimalType),
                new Field("unitmanufacturecost", DataType.BigDecimalType),
                new Field("unitresource", DataType.BigDecimalType),
                new Field("subelement", DataType.LongType),
                new Field("calbilltype", DataType.StringType),
                new Field("costpricesource", DataType.StringType),
                new Field("changed", DataType.BooleanType)
        };
        return new RowMeta(resultFields);
    }

    /**
     * Walks the cause chain. A Flink SerializedThrowable is first deserialized, and if that yields
     * a KDBizException it is thrown; a direct KDBizException is also thrown. Otherwise the walk
     * continues, and the original AlgoException is rethrown when the chain ends.
     */
    private void analysisException(AlgoException e) {
        Throwable t = e.getCause();
        while (t != null) {
            if(t instanceof SerializedThrowable){
                SerializedThrowable st = (SerializedThrowable)t;
                Throwable kt = st.deserializeError(null);
                if(kt instanceof KDBizException){
                    throw (KDBizException)kt;
                }
            }
            if (t instanceof KDBizException) {
                throw (KDBizException) t;
            } else {
                t = t.getCause();
            }
        }
        throw e;
    }

    /**
     * Queries every cost account without a filter to collect calculation orgs and each account's
     * calculate-by-element flag. Those orgs drive the profit-price map and org parameters, and
     * current periods are taken only from accounts in the holder.
     */
    private ParamCache buildParamCache(CalOutDataRangeHolder holder) {
        ParamCache cache = new ParamCache();

        DynamicObjectCollection costAccountCol =
                QueryServiceHelper.query("cal_bd_costaccount", "id,calorg,calpolicy.calbycostelement", null);
        Set<Long> calOrgIdSet = new HashSet<>(costAccountCol.size());
        Map<Long, Boolean> calByElementMap = new HashMap<>(costAccountCol.size());
        for (DynamicObject costAccount : costAccountCol) {
            calOrgIdSet.add(costAccount.getLong("calorg"));
            calByElementMap.put(costAccount.getLong("id"), costAccount.getBoolean("calpolicy.calbycostelement"));
        }
        cache.setCostAccountCalbyElement(calByElementMap);

        Map<Long, Boolean> orgEnableProMap = CalXProfitAddPriceHelper.getOrgEnableProMap(calOrgIdSet);
        cache.setCalOrgEnableProfitMap(orgEnableProMap);

        cache.loadOrgParams(calOrgIdSet, "iscyclebillcal", "iscreatediffbill", "creatediffbilltype");

        Map<Long, CostAccount> costAccoumtMap = holder.getCostAccountMap();
        Map<Long, Long> periodMap = new HashMap<>(costAccoumtMap.size());
        for (Map.Entry<Long, CostAccount> entry : costAccoumtMap.entrySet()) {
            CostAccount account = entry.getValue();
            periodMap.put(entry.getKey(), account.getCurrentPeriod());
        }
        cache.setCostAccountPeriods(periodMap);

        return cache;
    }

    /**
     * Builds "source alias" select entries for the group join. addpricefield is included only when
     * the row layout has it, and each sub-element id becomes its own column, e.g. 1001 selected as
     * "1001 group1001".
     */
    private String[] getGroupBizFields(Map<Long, CostSubElement> elementMap, RowMeta rowMeta) {
        List<String> fields = new ArrayList<>(25 + elementMap.size());
        fields.add("periodid groupperiodid");
        fields.add("baseqty groupbaseqty");
        fields.add("queuetype groupqueuetype");
        fields.add("signnum groupsignnum");
        fields.add("localcurrency grouplocalcurrency");
        fields.add("exratetable groupexratetable");
        fields.add("convertmode groupconvertmode");
        fields.add("amtprecision groupamtprecision");
        fields.add("priceprecision grouppriceprecision");
        fields.add("isvoucher groupisvoucher");
        fields.add("actualcost groupactualcost");
        fields.add("materialcost groupmaterialcost");
        fields.add("fee groupfee");
        fields.add("processcost groupprocesscost");
        fields.add("manufacturecost groupmanufacturecost");
        fields.add("resource groupresource");
        fields.add("accounttype groupaccounttype");
        fields.add("iscalculated groupiscalculated");
        fields.add("calorg groupcalorg");
        fields.add("isinitbill groupisinitbill");
        fields.add("costaccount groupcostaccount");
        fields.add("isrework groupisrework");
        fields.add("calparamstr groupcalparamstr");
        fields.add("intersettleprice groupintersettleprice");
        fields.add("localsettleamount grouplocalsettleamount");
        fields.add("bizentityobject groupbizentityobject");
        fields.add("issubbillinvoiceverify groupissubbillinvoiceverify");
        fields.add("id groupbillheadid");
        fields.add("invzerocost groupinvzerocost");
        fields.add("billno groupsrcbillno");
        fields.add("costpricesource groupcostpricesource");
        fields.add("designatedcost groupdesignatedcost");
        fields.add("ischargeoffed");
        fields.add("auditdate groupauditdate");
        int addPriceFieldIndex = rowMeta.getFieldIndex("addpricefield", false);
        if (addPriceFieldIndex > -1) {
            fields.add("addpricefield groupaddpricefield");
        }

        for (Long key : elementMap.keySet()) {
            fields.add(key + " group" + key);
        }
        fields.add("material groupmaterial");
        return fields.toArray(fields.toArray(new String[fields.size()]));
    }

    /**
     * Inner-joins sub-elements flagged syncflag 1 with element detail rows to get each one's
     * parent element, ordered by number. LinkedHashMap keeps that order; a sub-element with
     * several relation rows keeps its first position but takes the last row's values.
     */
    private Map<Long, CostSubElement> getElementMap() {

        QFilter q = new QFilter("syncflag","=","1");
        try (DataSet subElementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cad_subelement","id,number,name,type",q.toArray(),null);
             DataSet relationSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cad_elementdetail","element,subelement",null,null)) {
            try (DataSet finalSet = subElementSet.join(relationSet, JoinType.INNER).on("id","subelement")
                    .select(new String[]{"id","number","name","type","element"}).finish().orderBy(new String[]{"number"})){
                Map<Long, CostSubElement> map = new LinkedHashMap<>(16);
                while( finalSet.hasNext() ){
                    Row row = finalSet.next();
                    Long id = row.getLong("id");
                    map.put(id, new CostSubElement(id, row.getLong("element"), row.getString("name"), row.getString("type")));
                }
                return map;
            }
        }
    }

    /**
     * 出库前，先计算 FIFO 类型账簿的期初结余
     *
     * @param holder 出库核算范围持有对象
     */
    private void calFIFOBalBegin(CalOutDataRangeHolder holder) {
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            long costAccountId = range.getCostAccountId();
            if (range.isAllMaterial()) {
                FIFOPeriodDataCalculate cal =
                        new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), new HashSet<>(1));
                cal.calculate();
            } else {
                for (Set<Object> materialSet : range.getMaterialSetList()) {
                    Set<Long> mSet = new HashSet<>(materialSet.size());
                    for (Object id : materialSet) {
                        mSet.add(Long.valueOf(id.toString()));
                    }
                    FIFOPeriodDataCalculate cal =
                            new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(), mSet);
                    cal.calculate();
                }
            }
        }
    }

    /**
     * Gathers everything the distributed functions share: report flags, running modes, a new
     * BalanceCalculator, the parameter cache, sub-elements, group cost implementation classes, the
     * current time and task identifiers. It also includes the group account ids derived from the
     * holder's cost accounts.
     */
    private CommonInfo buildCommonInfo(CalCulateOutParams param, CalOutDataRangeHolder holder) {
        CommonInfo commonInfo = new CommonInfo();
        commonInfo.setWriteRpt(param.isWriteRpt());
        commonInfo.setOnlyWriteErrRpt(param.isWriteErrRpt());
        commonInfo.setRunningModeMap(param.getRunningModeMap());
        commonInfo.setBalanceCalculator(new BalanceCalculator());
        commonInfo.setParamCache(buildParamCache(holder));
        commonInfo.setElementMap(getElementMap());
        commonInfo.setCalGroupCostImplClasses(getCalGroupCostClasses());
        commonInfo.setCalOutTime(TimeServiceHelper.now());
        commonInfo.setCalNumber(param.getCalNumber());
        commonInfo.setTaskId(taskId);
        commonInfo.setCostatenddateenable(param.isCostatenddateenable());
        commonInfo.setCostatenddate(param.getCostatenddate());
        commonInfo.setVoucherdutweightedavgat(param.isVoucherdutweightedavgat());
        commonInfo.setDesigoutweightedavgat(param.isDesigoutweightedavgat());
        commonInfo.setCoverdesigoutcost(param.isCoverdesigoutcost());
        commonInfo.setMatrix(param.getMatrix());
        commonInfo.setCalGroupAcct(param.getCalGroupAcct());
        Set<Long> groupAcctIds = new CalGroupAccountHelper().getGroupAcctIds(holder.getCostAccountSet());
        commonInfo.setGroupAcctIds(groupAcctIds);
        Long defMatEleId4MatWf = CostElementHelper.getDefMatEleId4MatWf();
        commonInfo.setDefMatEleId4MatWf(defMatEleId4MatWf);
        return commonInfo;
    }

    /**
     * Saves in a requires-new transaction, so each progress update is committed on its own and is
     * not rolled back with any caller transaction.
     */
    private void setProgress(int progress){
        if(progressInfo == null){
            return;
        }
        progressInfo.set("progress",progress);
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{progressInfo});
        }
    }

    /**
     * Step state rules: a non-zero stepId gets status "A" and its elapsed time, or "B" with
     * errorinfo_tag when errInfo is non-empty; a non-zero nextStepId gets "C". Example: (50, X,
     * 1200, "fail", 0) leaves X as "B" with 1200 ms and starts nothing.
     */
    private void setProgress(int progress , long stepId , long time , String errInfo , long nextStepId){
        if(progressInfo == null){
            return;
        }
        progressInfo.set("progress",progress);
        if(stepId!=0) {
            DynamicObject entry = progressEntryMap.get(stepId);
            entry.set("status", "A");
            entry.set("time", time);
            if (!StringUtils.isEmpty(errInfo)) {
                entry.set("errorinfo_tag",errInfo);
                entry.set("status", "B");
            }
        }
        if(nextStepId!=0){
            DynamicObject nextEntry = progressEntryMap.get(nextStepId);
            nextEntry.set("status","C");
        }
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{progressInfo});
        }
    }

    /**
     * Overwrites a step's status directly, used to store the check outcome after setProgress has
     * marked the step "A".
     */
    private void setProgressStatus(long stepId , String status ){
        if(progressInfo == null){
            return;
        }
        if(stepId!=0) {
            DynamicObject entry = progressEntryMap.get(stepId);
            entry.set("status", status);
        }
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[]{progressInfo});
        }
    }

    /**
     * Creates the inner index-to-value map on first use for a key, then stores the value at the
     * given index.
     */
    private void setRangeMapValue(Map<String, Map<Integer, Object>> calOutRangeMap, String key , Object value , int index){
        Map<Integer, Object> dimMap;
        if (calOutRangeMap.get(key) == null) {
            dimMap = new HashMap<>(16);
            dimMap.put(index, value);
        } else {
            dimMap = calOutRangeMap.get(key);
            dimMap.put(index, value);
        }
        calOutRangeMap.put(key, dimMap);
    }

    /**
     * 构建调用微服务接口的入参值
     * @param holder CalOutDataRangeHolder
     * @param voucherdutweightedavgat 是否按正常单据核算单结保存的加权平均单价生成凭证
     * @return  Map<String, Map<Integer, Object>>
     */
    private Map<String, Map<Integer, Object>>getCalOutRangeMap(CalOutDataRangeHolder holder, boolean voucherdutweightedavgat) {
        Map<String, Map<Integer, Object>> calOutRangeMap = new HashMap<>(16);
        int index = 0;
        boolean isNeedCalculatedLater = holder.isNeedCalculatedLater();
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            List<Set<Object>> materialSetList = range.getMaterialSetList();
            Long costAccountId = range.getCostAccountId();
            Long periodId = range.getPeriodId();
            Long crtPeriod = holder.getCurrentPeirod(costAccountId);
            if (crtPeriod.compareTo(periodId) != 0) {
                continue;
            }
            Long calOrgId = range.getCalOrgId();
            Long calRangeId = range.getCalRangeId();
            Date startDate = range.getStartDate();
            Date endDate = range.getEndDate();
            Integer period = range.getPeriod();
            boolean isAllMaterial = range.isAllMaterial();

            setRangeMapValue(calOutRangeMap, "materialSetListMap", materialSetList, index);
            setRangeMapValue(calOutRangeMap, "calOrgIdMap", calOrgId, index);
            setRangeMapValue(calOutRangeMap, "calRangeIdMap", calRangeId, index);
            setRangeMapValue(calOutRangeMap, "costAccountIdMap", costAccountId, index);
            setRangeMapValue(calOutRangeMap, "startDateMap", startDate, index);
            setRangeMapValue(calOutRangeMap, "endDateMap", endDate, index);
            setRangeMapValue(calOutRangeMap, "periodMap", period, index);
            setRangeMapValue(calOutRangeMap, "periodIdMap", periodId, index);
            setRangeMapValue(calOutRangeMap, "isAllMaterialMap", isAllMaterial, index);
            setRangeMapValue(calOutRangeMap, "isNeedCalculatedLaterMap", isNeedCalculatedLater, index);
            setRangeMapValue(calOutRangeMap, "voucherdutweightedavgat", voucherdutweightedavgat, index);
            index++;
        }
        return calOutRangeMap;
    }

    /**
     * Reads the implementation class names registered for service type "B" and action "ADDAVERAG";
     * buildCommonInfo passes them to the distributed functions.
     */
    private List<String> getCalGroupCostClasses() {
        //从统一扩展点接口获取计算分组成本的实现类
        String serviceType = "B";
        String actionName = "ADDAVERAG";
        List<String> implClassList = CalServiceHelper.getServiceSetting(serviceType, actionName);
        return implClassList;
    }

    /**
     * Numbers of enabled bill types with status "C" for the im_saloutbill form; result rows whose
     * billtypenum is among them feed the custom event's id set.
     */
    private static Set<String> getSalOutBillNums() {
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("status", "=", "C");
        filter.and("billformid", "=", "im_saloutbill");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_billtype", "number", new QFilter[]{filter});
        return dynamicObjects.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
    }
}
