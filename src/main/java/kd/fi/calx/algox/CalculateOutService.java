/*
 * Runs outbound cost calculation for a set of cost accounts, either by dispatching it as a
 * scheduled job or by running it in place. calCulateOut prepares the parameters, takes
 * per-cost-account distributed locks and stop-sync settings, then hands off to doCalculateOut.
 * That method runs optional pre and post data checks and FIFO opening handling, builds and commits
 * the distributed dataflow (calculateByNomal or the matrix service), and updates balances from the
 * written-back entries. Progress is saved into a cal_progress record keyed by step id, each save
 * in a transaction from TX.requiresNew(). taskId, startTime, checkStatus and the progress entries
 * are instance state that these calls read and overwrite as the run advances.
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
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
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
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.function.DiffAllocDebugFunction;
import kd.fi.calx.algox.function.BuildCostRecordUpdateInfoFunction;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.function.CostAdjustDeleteFunction;
import kd.fi.calx.algox.function.CostPriceSourceAvtCostRecordFunction;
import kd.fi.calx.algox.function.CostRecordTransDirCategoryBillFunction;
import kd.fi.calx.algox.function.CostRecordTransdirDataSetBillUpdateFunction;
import kd.fi.calx.algox.function.CostRecordUpdateByFileFunction;
import kd.fi.calx.algox.function.CostRecordUpdateCalFlagByFileFunction;
import kd.fi.calx.algox.function.CostRecordUpdateCalFlagFunction;
import kd.fi.calx.algox.function.CostRecordUpdateFunction;
import kd.fi.calx.algox.function.FilterCostAdjustForCalcFunction;
import kd.fi.calx.algox.function.FilterCostAdjustForDeleteFunction;
import kd.fi.calx.algox.function.FilterInQueueFunction;
import kd.fi.calx.algox.function.FilterNoneQueue4EmptyFunction;
import kd.fi.calx.algox.function.FilterNoneQueue4NotEmptyFunction;
import kd.fi.calx.algox.function.FilterOutQueueFunction;
import kd.fi.calx.algox.function.GroupIdBakFunction;
import kd.fi.calx.algox.function.GroupRecordAggFunction;
import kd.fi.calx.algox.function.InAccountTypeFunction;
import kd.fi.calx.algox.function.MatchCalRangeFunction;
import kd.fi.calx.algox.function.NoneAccountTypeFunction;
import kd.fi.calx.algox.function.OutAccountTypeFunction;
import kd.fi.calx.algox.function.SubElementCostDealFunction;
import kd.fi.calx.algox.function.UncaluteAvtCostRecordFunction;
import kd.fi.calx.algox.groupbill.CalXProfitAddPriceHelper;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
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
import kd.fi.calx.algox.helper.GPAPrevCostAdjustHelper;
import kd.fi.calx.algox.helper.ProfitCenterFailCostHelper;
import kd.fi.calx.algox.helper.SmartSortInvokeHelper;
import kd.fi.calx.algox.helper.StopSyncSettingModifyHelper;
import kd.fi.calx.algox.matrix.CalOutByMatrixService;
import kd.fi.calx.algox.taildiff.TailDiffHandler;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.algox.util.DataSetUtil;
import kd.fi.file.gen.Data2DbByFileHelper;
import kd.sdk.fi.cal.extpoint.costrecord.IProfitCenterCostRecordEx;

import org.apache.flink.util.SerializedThrowable;

public class CalculateOutService {

    private static final Log logger = LogFactory.getLog(CalculateOutService.class);
    //出库核算锁前缀
    private static final String DLOCK_KEY = "calx_calculateout#";
    //出库核算前数据检查任务
    private static final Long CHECKBEFORETASK_ID = 1228995490352290816L;
    //出库核算后数据检查任务
    private static final Long CHECKAFTERTASK_ID = 1234050040448761856L;

    /**
     * Writes the JSON of the touched head ids into the task row's fresultparams_tag; a sub task on
     * the new balance model does this instead of updating balances in this run.
     */
    public static final String WRITE_HEADID_SQL = "update t_cal_task set fresultparams_tag = ? where fid = ? ";
    /**
     * Result of the pre-run data check: stays A when the check is skipped or finds nothing,
     * becomes E when entries are A but none are B or C, and becomes B as soon as any entry is B or
     * C.
     */
    private String checkStatus = "A";
    /**
     * Id of the cal_task row; null with the no-arg constructor until doCalculateOut generates one,
     * which it does only when a pre-check is requested.
     */
    private String taskId;
    /**
     * cal_progress record of the task; null with the no-arg constructor, which makes every
     * setProgress and setProgressStatus call return without saving.
     */
    private DynamicObject progressInfo;
    private DynamicObject taskInfo;
    /**
     * Progress entries keyed by step id; every non-zero step id passed to setProgress or
     * setProgressStatus is looked up here, so it must exist in the loaded record.
     */
    private Map<Long, DynamicObject> progressEntryMap = new HashMap<>(16);
    /**
     * Start time in milliseconds of the current step; reset before each step so the elapsed time
     * written to a progress entry covers only that step.
     */
    private long startTime = 0L;
    /**
     * Read once when the instance is created; number of ids sent per balance update call
     * (multiplied by the thread count for the new balance model).
     */
    private Integer BALUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
    /**
     * Batch size handed to the cost record update functions built in calculateByNomal.
     */
    private Integer COSTRECORDUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COSTRECORDUPDATE_BATCHSIZE);

    public CalculateOutService() {

    }

    public String getCheckStatus(){
        return checkStatus;
    }

    /**
     * Loads the task and its progress record by id and indexes the progress entries by step id; a
     * non-numeric taskId fails in Long.valueOf before anything is loaded.
     */
    public CalculateOutService(String taskId) {
        this.taskId = taskId;
        this.taskInfo = BusinessDataServiceHelper.loadSingle(taskId, MetadataServiceHelper.getDataEntityType("cal_task"));
        QFilter q = new QFilter("taskid", "=", Long.valueOf(taskId));
        this.progressInfo = BusinessDataServiceHelper.loadSingle("cal_progress", "id,progress,entry.status,entry.time,entry.step,entry.errorinfo,entry.errorinfo_tag", q.toArray());
        for (DynamicObject entry : this.progressInfo.getDynamicObjectCollection("entry")) {
            this.progressEntryMap.put(entry.getDynamicObject("step").getLong("id"), entry);
        }
    }

    /**
     * Serializes the params to JSON and dispatches a job that runs CalculateOutTask in app calx as
     * the current user, returning the result of JobClient.dispatch. A serialization failure is
     * rethrown as KDBizException with the same message.
     */
    public String calCulateOutAsync(CalCulateOutParams param) {
        Map<String, Object> jobParams = new HashMap<>();
        try {
            jobParams.put("param", JSONUtils.toString(param));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        jobParams.put("taskid", taskId);
        jobParams.put("calnumber", param.getCalNumber());
        JobInfo job = new JobInfo();
        String OpName = String.format(ResManager.loadKDString("出库核算 操作人: %1$s", "CalculateOutCostPlugin_8", "fi-calx-algox"), RequestContext.get().getUserName());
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
     * Batched variant: the job's calnumber is timestampStr rather than param.getCalNumber(), and
     * the job name shows the batch position.
     */
    public String calCulateOutAsync(CalCulateOutParams param, int batch, int size, String timestampStr) {
        Map<String, Object> jobParams = new HashMap<>();
        try {
            jobParams.put("param", JSONUtils.toString(param));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        jobParams.put("taskid", taskId);
        jobParams.put("calnumber", timestampStr);
        JobInfo job = new JobInfo();
        //出库核算【核算编号】第【批次/总批数】批，操作人：用户名
        String OpName= ResManager.loadKDString("出库核算【%1$s】第【%2$s】批，操作人:%3$s", "CalculateOutCostPlugin_20", "fi-calx-algox");
        // The batch position is written as batch/size, e.g. batch 2 of 5 gives "2/5" between the
        // brackets.
        OpName = String.format(OpName, timestampStr, batch + "/" + size, RequestContext.get().getUserName());
        job.setName(OpName);
        job.setTaskDefineId("2TEF93NS2PXT");
        job.setJobType(CalculateParamHelper.getJobType());
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setTaskClassname("kd.fi.calx.formplugin.calculate.out.CalculateOutTask");
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setRunByLang(Lang.get());
        return JobClient.dispatch(job);
    }

    /**
     * 出库核算入口
     * @param param：核算参数
     * @throws KDBizException
     */
    public void calCulateOut(CalCulateOutParams param) throws KDBizException {

        //【前置】出库核算参数/成本核算域分组/排序/加锁等处理
        setOtherAcctNoCal(param);
        // Mode flags are rewritten for matrix runs and material ids normalized to Long before the
        // range holder, locks and calculation read them.
        convertParamMatIds(param);
        startTime = System.currentTimeMillis();
        // Progress 10 with stepId 0 finishes no step and only marks the preparation step as
        // running (C); preparation failures below are recorded on that same step.
        setProgress(10, 0L, 0L, null, 1047020178682303488L);
        CalOutDataRangeHolder holder = null;
        CommonInfo commonInfo = null;
        boolean syncSettingLocked = false;
        Map<String, Integer> runningModeMap = param.getRunningModeMap();
        // In the old-algorithm path each DLock created goes into lockList even when its tryLock
        // fails, and all of them are closed in the finally block; a key goes into lockStrings only
        // after the account passed the conflict check, so only cache entries this run wrote are
        // removed.
        List<DLock> lockList = new ArrayList(16);
        List<String> lockStrings = new ArrayList(16);
        IAppCache calCache = AppCache.get("cal");
        String userName = RequestContext.get().getUserName();
        // The outer try guarantees lock release, final progress and sub-task status even when
        // doCalculateOut throws; the inner try only records preparation failures on the progress
        // record.
        try {
            try {
                //(成本核算域分组/排序/智能排序)
                if(!param.isSubTask()){
                    CostAccountGroupRecordHelper.refreshGroupRecordByTime();
                    if (!SmartSortInvokeHelper.isNewSortAlgorithm()) {
                        rebuildDomainAndSort();
                    } else {
                        // New sort algorithm: locks are taken before the range holder is built;
                        // lockList and lockStrings are passed in so whatever is added is released
                        // by the shared finally block, and any conflict aborts with a message
                        // naming the conflicting accounts.
                        Map<Long, String> runningTaskMap = getRunningTaskCostAccountIds();
                        Map<Long, String> acctInfoCache = new HashMap<>();
                        Map<Long, String> newAlgoLockConflicts = CalOutLockHelper.acquireWccLocks(
                                param, runningTaskMap, lockList, lockStrings, calCache, userName, acctInfoCache);
                        if (!newAlgoLockConflicts.isEmpty()) {
                            throw new KDBizException(CalOutLockHelper.buildConflictMessage(newAlgoLockConflicts, acctInfoCache));
                        }
                        SmartSortInvokeHelper.invokeSmartSortBeforeLock(param);
                    }
                }
                // Builds the calculation ranges from the params; its cost account set drives
                // locking, the parameter cache and the whole calculation.
                holder = new CalOutDataRangeHolder(param);
                Set<Long> costAccountIds = holder.getCostAccountSet();
                // Built before the old-path locks are taken, so its loading queries run even when
                // a lock conflict aborts the run afterwards.
                commonInfo = buildCommonInfo(param, holder);
                setProgress(15);
                if(!param.isSubTask()){
                    if (!SmartSortInvokeHelper.isNewSortAlgorithm()) {
                        // 按成本账簿加锁，存在运行中的任务时报错
                        Map<Long, String> runningTaskCostAccountMap = getRunningTaskCostAccountIds();
                        for (Long costAccountId : costAccountIds) {
                            String lockKey = DLOCK_KEY.concat(costAccountId.toString());
                            DLock lock = DLock.create(lockKey);
                            lockList.add(lock);
                            String useName = null;
                            // When tryLock fails, the holder's user name is read from the cache. A
                            // conflict is raised whenever tryLock fails, even if no name is cached,
                            // or when the running task map names the account.
                            if (!lock.tryLock()) {
                                useName = calCache.get(lockKey,String.class);
                                if (useName == null) {
                                    useName = "";
                                }
                            }
                            // A running main task found for the account in the last day also
                            // counts as a conflict, and its creator's name replaces any cached
                            // name in the message.
                            if (runningTaskCostAccountMap.get(costAccountId) != null) {
                                useName = runningTaskCostAccountMap.get(costAccountId);
                            }
                            // useName is non-null exactly when a conflict was found; locks taken
                            // for earlier accounts in this loop stay in lockList and are released
                            // by the finally block.
                            if (useName != null) {
                                String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的出库核算任务，请稍后再试。", "CalculateOutService_5",
                                                "fi-calx-algox", new Object[0]),
                                        holder.getCostAccountMap().get(costAccountId).getCostAccountName());
                                throw new KDBizException(msg);
                            }
                            lockStrings.add(lockKey);
                            // Records who holds the lock so a competing run that fails tryLock can
                            // show this user's name.
                            calCache.put(lockKey, userName);
                        }
                    }
                    //06.【锁】停止同步设置
                    addLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
                    syncSettingLocked = true;
                }
            } catch (KDBizException e) {
                // Business errors are written to the preparation step as failed (B) with its
                // elapsed time and progress 20, then rethrown unchanged.
                setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e), 0L);
                throw e;
            } catch (Throwable t) {
                logger.error("出库核算出现异常", t);
                setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(t), 0L);
                throw t;
            }
            //08.【正文】执行核算 正常/矩阵核算
            doCalculateOut(param,holder,commonInfo);
        } finally {
            //09.【锁释放】执行完成后释放
            try {
                // Stop-sync settings are restored only for a main task once addLock has run.
                if (!param.isSubTask() && holder != null && syncSettingLocked) {
                    releaseLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
                }
            } finally {
                // Closing runs even if releaseLock throws, thanks to the nested finally.
                for (DLock lock : lockList) {
                    lock.close();
                }
                for (String lockString : lockStrings) {
                    calCache.remove(lockString);
                }
                // Progress reaches 100 whether the run succeeded, stopped at a check or failed.
                setProgress(100);
                if (this.taskInfo != null) {
                    // Sets the final sub-task status from the task loaded in the constructor;
                    // skipped when the no-arg constructor was used.
                    CalculateOutHelper.setSubTaskFinalStatus(this.taskInfo);
                }
            }
            // Closes all Algo DataSets left open by the run, including the result set read in
            // doCalculateOut.
            Algo.closeAllDataSet();
        }
    }

    /**
     * Rebuilds all cost domains through the rebuildalldomain operation only when the
     * cal_out_rebuild_domain parameter is on and a cost domain group exists; otherwise it returns
     * with no effect. Only the id of the one group returned by queryOne is passed.
     */
    private void rebuildDomainAndSort() {
        // 判断是否重设计算域排序
        Boolean isRebuildDomain = CalDbParamServiceHelper.getBoolean("cal_out_rebuild_domain");
        if (!isRebuildDomain) {
            return;
        }
        DynamicObject domainGroupDyc = QueryServiceHelper.queryOne("cal_costdomaingroup", "id", null);
        if (domainGroupDyc == null) {
            return;
        }
        OperateOption option = OperateOption.create();
        // 跳过权限及校验
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        Object[] ids = new Object[]{domainGroupDyc.getLong("id")};
        // lock() blocks instead of failing, so a second caller with the same account set key waits
        // until the first rebuild finishes; try-with-resources releases the lock afterwards.
        String key = "calout-rebuildDomainAndSort" + CacheKeyUtil.getAcctId();
        // 按账套加锁，避免并发重设
        try (DLock lock = DLock.create(key, "fi-calout-rebuildDomainAndSort-dlock")) {
            lock.lock();
            OperationServiceHelper.executeOperate("rebuildalldomain", "cal_costdomaingroup", ids, option);
        }

    }

    /**
     * 查询正在运行出库核算作业的成本账簿ID
     *
     * @return 成本账簿ID与创建人名称
     */
    private Map<Long, String> getRunningTaskCostAccountIds() {
        //有几个成本账簿就有几条记录
        Map<Long, String> runningTaskCostAccountIdMap = new HashMap<>(16);
        //查询一天内的
        Calendar now = Calendar.getInstance();
        // Moves the calendar back one day; Calendar normalizes the day field, so on the 1st of a
        // month this yields the last day of the previous month.
        now.set(Calendar.DATE, now.get(Calendar.DATE) - 1);

        // Selects main tasks of type A in status B that started after that moment.
        QFilter mainTaskFilter = new QFilter("ismaintask", "=", "1");
        mainTaskFilter.and("starttime", ">", now.getTime());
        mainTaskFilter.and("status", "=", "B");
        mainTaskFilter.and("tasktype", "=", "A");
        DynamicObject[] allMainTasks = BusinessDataServiceHelper.load("cal_task", "id,calnumber,params_tag,creator.name", mainTaskFilter.toArray());
        for (DynamicObject mainTask : allMainTasks) {
            String params = mainTask.getString("params_tag");
            CalCulateOutParams runningParam;
            try {
                runningParam = (CalCulateOutParams) kd.bos.util.JSONUtils.cast(params, CalCulateOutParams.class);
                // Only the cost account of the first params entry is recorded; if two tasks name
                // the same account, the later one read overwrites the creator name.
                Long runnintCostAccountId = runningParam.getEntrys().values().iterator().next().getCostAccountId();
                runningTaskCostAccountIdMap.put(runnintCostAccountId, mainTask.getString("creator.name"));
            } catch (IOException e) {
                logger.error("获取运行中的出库核算任务成本账簿反序列化错误", e);
            }
        }

        return runningTaskCostAccountIdMap;
    }

    /**
     * 停止同步调整
     *
     * @param runningModeMap
     */
    private void addLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0) {
            StopSyncSettingModifyHelper modifyHelper = new StopSyncSettingModifyHelper();
            modifyHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), true);
        }
        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0) {
            StopSyncSettingModifyHelper modifyHelper = new StopSyncSettingModifyHelper();
            modifyHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), true);
        }
    }

    /**
     * 恢复同步调整
     *
     * @param runningModeMap
     */
    private void releaseLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet) {
        // Mirrors addLock with false; it reads the same mode map, so it undoes exactly the
        // settings addLock changed.
        if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0) {
            StopSyncSettingModifyHelper modifyHelper = new StopSyncSettingModifyHelper();
            modifyHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null, new HashSet<>(), false);
        }
        if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0) {
            StopSyncSettingModifyHelper modifyHelper = new StopSyncSettingModifyHelper();
            modifyHelper.modifySetting(calOrgIdSet, null, AccountTypeEnum.FIFO.getValue(), null, new HashSet<>(), false);
        }
    }

    /**
     * 核算
     * @param param：核算参数
     * @param holder：核算范围
     * @param commonInfo：运行环境
     * @throws KDBizException
     */
    private void doCalculateOut(CalCulateOutParams param,CalOutDataRangeHolder holder,CommonInfo commonInfo) throws KDBizException {
        String resultId;
        // Collects the flags returned by new-model balance updates; all of them are handed to
        // waitingBalUpdate as the last step of this method.
        Set<String> balUpdateOpFlags = new HashSet<>(16);
        /*1.【前置】前数据检查-核算异常判断*/
        if(null != param.getCheckItems().get("D")){
            // Closes the preparation step and marks the pre-check step running; startTime restarts
            // so the check's time is measured on its own.
            setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, null, 1229515981550833664L);
            startTime = System.currentTimeMillis();
            try {
                /*1.1【前置】前数据检查*/
                boolean voucherdutweightedavgat = commonInfo.isVoucherdutweightedavgat();
                Map<String, Map<Integer, Object>> calOutRangeMap = this.getCalOutRangeMap(holder, voucherdutweightedavgat);
                // Check results are stored under checkplan = taskId and read back by
                // getCheckStatus, so an id is generated when none was given.
                this.taskId = this.taskId == null ? String.valueOf(DB.genLongId("t_cal_task")) : this.taskId;
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalOutDataCheckService", "doCalOutDataCheck", new Object[]{calOutRangeMap, param.getCheckItems().get("D"), this.taskId, CHECKBEFORETASK_ID});
                /*1.2【前置】前数据检查结果*/
                this.checkStatus = this.getCheckStatus(CHECKBEFORETASK_ID);
                // Only A (no flagged entries) and E (A entries without B or C) let the run go on;
                // otherwise the check step is marked failed and the method returns, while the
                // caller's finally still releases locks.
                if(!"A".equals(this.checkStatus) && !"E".equals(this.checkStatus)){
                    setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime, "fail", 0L);
                    return;
                }
                setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime, null, 1043473988375819264L);
                // setProgress has just marked the step A; this overwrites it with the check
                // status, so an E result stays visible.
                setProgressStatus(1229515981550833664L, this.checkStatus);
            } catch (Exception e) {
                setProgress(50, 1229515981550833664L, System.currentTimeMillis() - startTime, "fail", 0L);
                logger.info("出库核算(前)执行检查项微服务出错:" + e.toString());
                return;
            }
        } else {
            // Without a pre-check the preparation step is closed and the calculation step starts
            // directly.
            setProgress(20, 1047020178682303488L, System.currentTimeMillis() - startTime, null, 1043473988375819264L);
        }
        startTime = System.currentTimeMillis();
        /*2.【前置】先进先出/期间先进先出期初处理*/
        if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue())) {
            calFIFOBalBegin(holder);
        }
        if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue())) {
            calFIFOPeriodBalBegin(holder);
        }
        // Rework cost prices are invoked only when the request asks for it and rework is enabled
        // in the shared context.
        if (param.isInvockCostprice4Rework() && commonInfo.enableRework()) {
            commonInfo.invockCostprice4Rework(param);
        }
        /*3.【前置】algox引擎设置*/
        JobSession session = AlgoX.createSession(CalculateOutService.class.getName());
        // Parallelism of the distributed job comes from the calc DB parameter.
        session.getContext().setParallelism(CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALCULATEOUT_PARALLEL_COUNT));
        String calcModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCULATEOUT_MODEL, null);
        resultId = null;
        DataInputFactory factory = null;
        CalOutByMatrixService calMatrixService = null;
        /*4.【正常】正常核算 / 【矩阵】矩阵核算*/
        if (!param.getMatrix() && "A".equals(calcModel)) {
            factory = new DataInputFactory(holder, param);
            resultId = calculateByNomal(param, holder, commonInfo, session, factory);
        } else {
            try {
                calMatrixService = new CalOutByMatrixService(param, holder, commonInfo);
                resultId = calMatrixService.calCulateOut(param, holder, session);
            } catch (Exception e) {
                // Matrix failures are recorded on the calculation step and rethrown.
                setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e), 0L);
                throw e;
            }
        }
        //--------------------------------出库核算记录写入------------------------------------
        /*5.【写入】核算记录写入*/
        try {
            /*5.1【写入】记录写入*/
            setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime, null, 1043474328139609088L);
            logger.info("出库核算取数以及分布式计算拓扑结构构建耗时:" + (System.currentTimeMillis() - startTime));
            startTime = System.currentTimeMillis();
            try {
                /*5.2【写入】执行分布式计算*/
                session.commit(10, TimeUnit.HOURS);
                logger.info("出库核算分布式计算耗时:" + (System.currentTimeMillis() - startTime));
                // In file mode a sub task writes cost records from its data file after the commit;
                // any failure there is logged and replaced by a generic KDBizException.
                if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DATA_FROM_FILE) && param.isSubTask()) {
                    try {
                        Data2DbByFileHelper helper = new Data2DbByFileHelper();
                        helper.updateCostRecordData(param.getDataFileId());
                    } catch (Exception e) {
                        logger.error(e.getLocalizedMessage());
                        String msg = String.format(ResManager.loadKDString("出库核算中，通过文件系统反写成本记录出现异常，请联系管理员。", "CalculateOutService_9",
                                "fi-calx-algox", new Object[0]));
                        throw new KDBizException(msg);
                    }
                }
                /*5.3【写入】余额重算(按成本账簿+期间+物料)，非按日更新余额时调用*/
                if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL)) {
                    callBalReCal(holder, param);
                }
            } catch (Exception e) {
                setProgress(80, 1043474328139609088L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e), 0L);
                throw e;
            } finally {
                // The factory's biz group and the matrix service are closed whether the commit
                // succeeded or not.
                if (factory != null) {
                    factory.closeBizGroup();
                }
                if (calMatrixService != null) {
                    calMatrixService.close();
                }
            }
            /*6.【余额】余额更新，刷新记录写入行项信息*/
            setProgress(80, 1043474328139609088L, System.currentTimeMillis() - startTime, null, 1043474456359482368L);
            startTime = System.currentTimeMillis();
            try {
                // Once more than maxSize sales-out head ids are held, the next row read switches
                // the completion event to summary mode; e.g. with maxSize 1000, the row read after
                // 1001 ids are held sets isDetail to false.
                Integer maxSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COST_UPDATE_NOTICE_OPENDETAIL_COUNT);
                boolean isDetail = true;
                //销售出库单的单据类型编码
                Set<String> salOutBillNums = getSalOutBillNums();
                Set<Long> recordIds = new HashSet<>(10000);
                //分布式数据集转为单机的计算集合进行处理
                DataSet recordEntryIdSet = session.readDataSet(resultId);
                Set<Long> entryIdSet = new HashSet<>(16);
                Set<Long> headIdSet = new HashSet<>(16);
                List<String> fieldList = new ArrayList<>(20);
                Collections.addAll(fieldList, recordEntryIdSet.getRowMeta().getFieldNames());
                boolean enableDiffUpdate = CalDbParamServiceHelper.getBoolean("enable_cost_diff_update");
                for (Row row : recordEntryIdSet) {
                    String billTypeNum = row.getString("billtypenum");
                    if (recordIds.size() > maxSize) {
                        isDetail = false;
                    }
                    // With diff update on and a changed column present, unchanged rows are skipped
                    // entirely and feed neither the balance updates nor the event's record ids.
                    if (enableDiffUpdate && fieldList.contains("changed")) {
                        boolean changed = row.getBoolean("changed");
                        if (!changed) {
                            continue;
                        }
                    }
                    entryIdSet.add(row.getLong("entryid"));
                    // Every head id goes to headIdSet, while only heads whose bill type is a
                    // sales-out type go to recordIds.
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
                //出库核算完成事件通知
                CustomEventCallHelper.calDeliveryAccEventCall(holder, isDetail, recordIds,taskId);
                // 需在核算后更新余额时，按余额模型选择更新方式
                if(!headIdSet.isEmpty() && !entryIdSet.isEmpty() && param.isUpdateBalAtEnd()) {
                    boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
                    // A sub task on the new balance model stores its head ids on the task row and
                    // does not update balances here.
                    if (isNewBalance && param.isSubTask()) {
                        try {
                            String str = JSONUtils.toString(headIdSet);
                            DB.execute(CommonUtils.getCalDBRouteKey(), WRITE_HEADID_SQL, new Object[]{str, Long.valueOf(this.taskId)});
                        } catch (IOException e) {
                            throw new KDBizException(e.getMessage());
                        }
                    } else if(isNewBalance && !param.isSubTask()){
                        // A main task on the new model sends head ids in chunks of
                        // BALUPDATE_BATCHSIZE × THREAD_COUNT, e.g. 500 × 4 gives 2000 ids per
                        // updateBalance call, and the remainder goes in one last call.
                        Integer THREAD_COUNT = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALX_UPDATE_BAL_THREAD_COUNT);
                        Set<Long> partSet = new HashSet<>(BALUPDATE_BATCHSIZE * THREAD_COUNT);
                        for (Long id : headIdSet) {
                            partSet.add(id);
                            if (partSet.size() >= BALUPDATE_BATCHSIZE * THREAD_COUNT) {
                                    balUpdateOpFlags.addAll(
                                            new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST));
                                partSet.clear();
                            }
                        }
                        if (!partSet.isEmpty()) {
                                balUpdateOpFlags.addAll(
                                        new BalanceInvokeHelper().updateBalance(partSet, BalanceSourceEnum.CAL_OUTCOST));
                        }
                    }else if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL)){
                        //旧余额模型同步更新，不产生 balUpdateOpFlags
                        Set<Long> partSet = new HashSet<>(BALUPDATE_BATCHSIZE);
                        // The old model batches entry ids rather than head ids,
                        // BALUPDATE_BATCHSIZE at a time, remainder last.
                        for (Long id : entryIdSet) {
                            partSet.add(id);
                            if (partSet.size() >= BALUPDATE_BATCHSIZE) {
                                commonInfo.getBalanceCalculator().updateBalance4Others(partSet.toArray(), BalanceSourceEnum.CAL_OUTCOST);
                                partSet.clear();
                            }
                        }
                        if (!partSet.isEmpty()) {
                            commonInfo.getBalanceCalculator().updateBalance4Others(partSet.toArray(), BalanceSourceEnum.CAL_OUTCOST);
                        }
                    }
                }
                logger.info("出库核算余额更新共" + entryIdSet.size() + "条记录，耗时:" + (System.currentTimeMillis() - startTime));
            } catch (Exception e) {
                setProgress(95, 1043474456359482368L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e), 0L);
                throw e;
            }
        } catch (AlgoException e) {
            analysisException(e);
        }
        /*7.【后置】尾差调整处理*/
        try {
            // Tail differences are handled only when expdiffbal is non-empty, and a failure there
            // is logged without stopping the run.
            String expdiffbal = param.getExpdiffbal();
            if (expdiffbal != null && !expdiffbal.isEmpty()) {
                TailDiffHandler tailDiffHandler = new TailDiffHandler();
                tailDiffHandler.handleTailDiff(param, commonInfo, expdiffbal);
            }
        } catch (Exception e) {
            logger.error("CalculateOutService: TailDiffHandler call failed - {}", e.getMessage());
        }
        /*8.【后置】后数据检查-微服务*/
        if(null == param.getCheckItems().get("E")){
            // Without a post-check the balance step is closed and no further step is started.
            setProgress(100, 1043474456359482368L, System.currentTimeMillis() - startTime, null, 0L);
        } else {
            setProgress(95, 1043474456359482368L, System.currentTimeMillis() - startTime, null, 1234070852702711808L);
            startTime = System.currentTimeMillis();
            try {
                /*8.1【后置】后数据检查*/
                boolean voucherdutweightedavgat = commonInfo.isVoucherdutweightedavgat();
                Map<String, Map<Integer, Object>> calOutRangeMap = this.getCalOutRangeMap(holder, voucherdutweightedavgat);
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalOutDataCheckService", "doCalOutDataCheck", new Object[]{calOutRangeMap, param.getCheckItems().get("E"), this.taskId, CHECKAFTERTASK_ID});
                /*8.2【后置】后数据检查结果*/
                String afterCheckStatus = this.getCheckStatus(CHECKAFTERTASK_ID);
                // Same rule as the pre-check, but a failing post-check only marks the step failed
                // and the run still completes.
                if("A".equals(afterCheckStatus) || "E".equals(afterCheckStatus)){
                    setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime, null, 0L);
                    setProgressStatus(1234070852702711808L,afterCheckStatus);
                } else {
                    setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime, "fail", 0L);
                }
            } catch (Exception e) {
                // A failing post-check service is logged and marked on its step without being
                // rethrown.
                setProgress(100, 1234070852702711808L, System.currentTimeMillis() - startTime, "fail", 0L);
                logger.info("出库核算（后）执行检查项微服务出错:",e);
            }
        }
        // Runs last, after the post-check; the flag set is empty when no new-model main-task
        // update happened.
        new BalanceInvokeHelper().waitingBalUpdate("cal_bal", balUpdateOpFlags);
    }

    /**
     * 获取是否走标准兜底逻辑
     * @return 默认走标准
     */
    private boolean isUseStandardFallback() {
        // Defaults to true; when plugins exist, only the first element of the callReplace result
        // list is checked, and only an explicit FALSE turns the fallback off, so null or an empty
        // list keep it on.
        boolean useStandardFallback = true;
        PluginProxy<IProfitCenterCostRecordEx> profitCenterPluginProxy = PluginProxy.create(null, IProfitCenterCostRecordEx.class,
                "FI_CAL_PROFITCENTER_COSTRECORD", null);
        if (profitCenterPluginProxy.getPlugins().size() > 0) {
            List<Boolean> resultList = profitCenterPluginProxy.callReplace(IProfitCenterCostRecordEx::isUseStandardFallback);
            if (resultList != null && !resultList.isEmpty() && Boolean.FALSE.equals(resultList.get(0))) {
                //扩展插件返回false时不走标准兜底
                useStandardFallback = false;
            }
        }
        return useStandardFallback;
    }

    /**
     * Builds the whole AlgoX dataflow for the normal model and returns the id of its result
     * output; the flow runs only when the caller commits the session. Cost adjustments, cost
     * records, opening balances and FIFO balances are each collapsed per entry by
     * SubElementCostDealFunction, unioned, tagged with calc range and sort order, split into
     * queues, costed per group and written back; rows already calculated get only their flag
     * updated. GPA adjustments, prior FIFO adjustment bills and profit-center failed cost run at
     * once, before the flow is defined.
     */
    private String calculateByNomal(CalCulateOutParams param, CalOutDataRangeHolder holder,
            CommonInfo commonInfo, JobSession session, DataInputFactory factory) {
        String resultId = null;
        // True only when every calc org in the request has the ignore-same-cost-domain parameter
        // on; it adds direct-transfer records to the input and a transfer write-back branch at the
        // end.
        Boolean ignoreSameCostDomain = shouldIgnoreSameCostDomain(param);
        try {
            // Weighted-average and SPPRICE modes first process GPA adjustment bills for the
            // ranges.
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.WEIGHTAVG.getValue())
                    || 0 != param.getRunningModeMap().get(AccountTypeEnum.SPPRICE.getValue())) {
                GPAPrevCostAdjustHelper costAdjustHelper = new GPAPrevCostAdjustHelper();
                costAdjustHelper.dealOutAdjustGpa(holder);
            }
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue())) {
                handlePreCostAdjustBill(holder);
            }
            boolean useStandardFallback = isUseStandardFallback();
            // Called here with false and again with true after the write-back is defined; both
            // calls happen before this method returns, so before the session commits.
            if (useStandardFallback) {
                ProfitCenterFailCostHelper.calProfitCenterFailCost(holder, false);
            }
            Map<Long, CostSubElement> elementMap = commonInfo.getElementMap();
            //成本调整业务数据
            DataSetX costAdjustBizData = session.fromInput(factory.createCostAdjustBizDataInput());
            costAdjustBizData = costAdjustBizData.groupBy("entryid").reduceGroup(new SubElementCostDealFunction(costAdjustBizData.getRowMeta(), elementMap));
            costAdjustBizData = costAdjustBizData.addFields(new Field[]{new Field("groupid", DataType.StringType), new Field("grouptype", DataType.StringType)}, new Object[]{"0", "0"});
            //需删除的成本调整数据，按成本调整单ID分组处理
            DataSetX groupBillCostAdjustData = costAdjustBizData.filter(new FilterCostAdjustForDeleteFunction(costAdjustBizData.getRowMeta(), holder));
            groupBillCostAdjustData = groupBillCostAdjustData.groupBy("id").reduceGroup(new CostAdjustDeleteFunction(groupBillCostAdjustData.getRowMeta(),
                    commonInfo.getBalanceCalculator(), commonInfo.getRunningModeMap()));
            // Only the adjustments that pass the calculation filter continue into allData.
            costAdjustBizData = costAdjustBizData.filter(new FilterCostAdjustForCalcFunction(costAdjustBizData.getRowMeta(), holder));
            //成本记录
            DataSetX costRecordBizData = null;
            Boolean isCalcByFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DATA_FROM_FILE);
            // In file mode sub tasks read cost records from the data file; otherwise from the
            // database with no bill number filter.
            if (isCalcByFile && param.isSubTask()) {
                costRecordBizData = session.fromInput(factory.createCostRecordBizDataInputByFile());
            } else {
                costRecordBizData = session.fromInput(factory.createCostRecordBizDataInput(null));
            }
            // Direct-transfer records are grouped per cost domain and appended using only the
            // columns the main record set has, so the union lines up.
            if(ignoreSameCostDomain){
                DataSetX costRecordFromDirTranBizData = session.fromInput(factory.createCostRecordFromTranDirBizDataInput(null));
                costRecordFromDirTranBizData = costRecordFromDirTranBizData.groupBy("costdomainid").reduceGroup(new CostRecordTransDirCategoryBillFunction(costRecordFromDirTranBizData.getRowMeta()));
                costRecordBizData = costRecordBizData.union(costRecordFromDirTranBizData.select(costRecordBizData.getRowMeta().getFieldNames()));
            }
            costRecordBizData = costRecordBizData.groupBy("entryid").reduceGroup(new SubElementCostDealFunction(costRecordBizData.getRowMeta(), elementMap));
            DataSetX billGroupRecordData = session.fromInput(factory.createBillGroupInput());
            // Rows outside any bill group get null groupid and grouptype from this left join.
            costRecordBizData = costRecordBizData.leftJoin(billGroupRecordData).on("entryid", "groupentryid").select(DataSetUtil.getAllFieldStr(costRecordBizData), new String[]{"groupid", "grouptype"});
            DataSetX balanceBizData = null;
            if (isCalcByFile && param.isSubTask()) {
                //期初余额业务数据
                balanceBizData = session.fromInput(factory.createBalanceBizDataInputByDataFile());
            } else {
                //期初余额业务数据
                balanceBizData = session.fromInput(factory.createBalanceBizDataInput());
            }
            String[] groupFields = {"entryid", "periodid"};
            RowMeta balMeta = balanceBizData.getRowMeta();
            GroupReduceFunction func = new SubElementCostDealFunction(balMeta, elementMap);
            //新余额模型按余额维度加期间分组
            if (CalBalanceModelHelper.isNewBalance()) {
                groupFields = (CalBalanceModelHelper.getDimFields(false) + ",periodid").split(",");
                balMeta = factory.getBizDataMeta();
                func = new SubElementCostDealFunction(balMeta, balanceBizData.getRowMeta(), elementMap);
            }
            balanceBizData = balanceBizData.groupBy(groupFields).reduceGroup(func);
            balanceBizData = balanceBizData.addFields(new Field[]{new Field("groupid", DataType.StringType), new Field("grouptype", DataType.StringType)}, new Object[]{"0", "0"});
            //合并成本记录、成本调整和余额数据
            DataSetX allData = costRecordBizData.union(costAdjustBizData).union(balanceBizData);
            boolean hasFifo = false;
            DataSetX fifoBalData = null;
            //先进先出
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue())) {
                hasFifo = true;
                fifoBalData = session.fromInput(factory.createFIFOBalDataInput());
            }
            //期间先进先出
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue())) {
                hasFifo = true;
                if (fifoBalData == null) {
                    fifoBalData = session.fromInput(factory.createFIFOPeriodBalDataInput());
                } else {
                    fifoBalData = fifoBalData.union(session.fromInput(factory.createFIFOPeriodBalDataInput()));
                }
            }
            if (hasFifo) {
                fifoBalData = fifoBalData.groupBy("entryid", "periodid")
                        .reduceGroup(new SubElementCostDealFunction(fifoBalData.getRowMeta(), elementMap));
                fifoBalData = fifoBalData.addFields(
                        new Field[]{new Field("groupid", DataType.StringType), new Field("grouptype", DataType.StringType)},
                        new Object[]{"0", "0"});
                allData = allData.union(fifoBalData);
                //成本拆分父记录字段
                DataSetX ancestorDataSet = session.fromInput(factory.createCostRecordChildDataInput());
                allData = allData.leftJoin(ancestorDataSet).on("costrecordentryid", "entryid")
                        .select(DataSetUtil.getAllFieldStr(allData), new String[]{"ancestorentryid"});
            }
            // Material group number is attached to every row before range matching.
            DataSetX materialGroupNoSet = session.fromInput(factory.createMaterialGroupNoInput());
            allData = allData.leftJoin(materialGroupNoSet)
                    .on("material", "material")
                    .select(DataSetUtil.getAllFieldStr(allData),
                            new String[]{"materialGroupNo"});
            //所有数据，匹配同期间同物料对应范围号
            allData = allData.flatMap(new MatchCalRangeFunction(allData.getRowMeta(), holder
                    .getCostAccountMap(), holder.getCalOutRangeList()));
            // 关联排序序号
            if (AcctGroupModelHelper.isNewGroupModel()) {
                DataSetX inMaterialSeqSet = session.fromInput(factory.createInMaterialSeqInput());
                allData = allData.leftJoin(inMaterialSeqSet)
                        .on("material", "material")
                        .on("costaccount", "costaccount")
                        .on("calRange", "calrange")
                        .on("divideBasisStr", "divideBasisStr")
                        .on("divideBasisValue", "divideBasisValue")
                        .on("calDimensionStr", "calDimensionStr")
                        .on("calDimensionValueOld", "calDimensionValue")
                        .select(DataSetUtil.getAllFieldStr(allData), new String[]{"groupno", "groupseq", "sortlistid", "ingroupseq"});
            } else {
                DataSetX outMaterialSeqSet = session.fromInput(factory.createOutSortInput());
                allData = allData.leftJoin(outMaterialSeqSet)
                        .on("material", "material")
                        .on("costaccount", "costaccount")
                        .on("calRange", "calrange")
                        .select(DataSetUtil.getAllFieldStr(allData), new String[]{"groupno", "groupseq"});
                DataSetX inMaterialSeqSet = session.fromInput(factory.createInMaterialSeqInput());
                allData = allData.leftJoin(inMaterialSeqSet).on("material", "material")
                        .on("costaccount", "costaccount").on("calRange", "calrange").on("divideBasisStr", "divideBasisStr")
                        .on("divideBasisValue", "divideBasisValue").on("calDimensionStr", "calDimensionStr")
                        .on("calDimensionValueOld", "calDimensionValue")
                        .select(DataSetUtil.getAllFieldStr(allData), new String[]{"sortlistid", "ingroupseq"});
            }
            // Same dataset reference as billGroupRecordData; reassigning below builds a second
            // branch from it while the earlier join keeps using the first.
            DataSetX billGroupRecordDataCopy = billGroupRecordData;
            DataSetX notSplitedAllData = session.fromInput(factory.createAllGroupData());
            notSplitedAllData = notSplitedAllData.groupBy("entryid")
                    .reduceGroup(new SubElementCostDealFunction(notSplitedAllData.getRowMeta(), elementMap));
            // Inner join: only bill-group entries found in the full group data survive, with their
            // business columns renamed with a group prefix by getGroupBizFields.
            billGroupRecordDataCopy = billGroupRecordDataCopy.join(notSplitedAllData).on("groupentryid", "entryid")
                    .select(new String[]{"groupid", "costfields", "costcolumn", "iscompleted", "grouptype", "groupentryid",
                                    "groupweight", "groupoccupiedqty", "groupgroupno"}, this.getGroupBizFields(elementMap, notSplitedAllData.getRowMeta()));
            // Recorded before aggregation, while rows still have the per-entry join layout.
            commonInfo.setGroupInfoRowMeta(billGroupRecordDataCopy.getRowMeta());
            //按组汇总
            Integer bigGroupBatchSize = (Integer) commonInfo.getParamCache().getParamValue(CalDbParamConstant.BIG_GROUP_BATCHSIZE);
            // Collapses each bill group into one row, passing bigGroupBatchSize from the parameter
            // cache.
            billGroupRecordDataCopy = billGroupRecordDataCopy.groupBy(new String[]{"groupid"})
                    .reduceGroup(new GroupRecordAggFunction(billGroupRecordDataCopy.getRowMeta(), bigGroupBatchSize));
            //合并分组信息
            String[] allFieldStr = DataSetUtil.getAllFieldStr(allData);
            // Rows of rowtype 1 or 2 belong to bill groups and receive the aggregated
            // groupinfovalues through groupidbak.
            DataSetX groupDataSetx = allData.filter("rowtype in ('1','2')");
            groupDataSetx = groupDataSetx.groupBy("groupid").reduceGroup(new GroupIdBakFunction(groupDataSetx.getRowMeta()));
            groupDataSetx = groupDataSetx.leftJoin(billGroupRecordDataCopy).on("groupidbak", "groupid")
                    .select(allFieldStr, new String[]{"groupinfovalues"});
            //加权平均或SPPRICE计价时，处理指定成本及不参与核算的分录
            String billNoFilterStr = param.getBillNoFilterStr();
            if (0 != param.getRunningModeMap().get(AccountTypeEnum.WEIGHTAVG.getValue())
                    || 0 != param.getRunningModeMap().get(AccountTypeEnum.SPPRICE.getValue())) {
                // Designated cost is applied when either the designated-out or the voucher
                // weighted-average flag is set.
                boolean designOutAvg = commonInfo.isDesigoutweightedavgat();
                boolean vouAvg = commonInfo.isVoucherdutweightedavgat();
                boolean hasDesignCost = designOutAvg || vouAvg;
                //处理指定成本
                if (hasDesignCost) {
                    groupDataSetx = groupDataSetx.map(new CostPriceSourceAvtCostRecordFunction(groupDataSetx.getRowMeta(), commonInfo));
                }
                // With a bill number filter, matching entries are found through a second cost
                // record input and marked by UncaluteAvtCostRecordFunction through
                // uncaluteentryname.
                if (StringUtils.isNotEmpty(billNoFilterStr)) {
                    DataSetX unCalcostRecordBizData = session.fromInput(factory.createCostRecordBizDataInput(billNoFilterStr));
                    groupDataSetx = groupDataSetx.leftJoin(unCalcostRecordBizData).on("entryid","entryid")
                            .select(groupDataSetx.getRowMeta().getFieldNames(),new String[]{"uncaluteentryname"});
                    groupDataSetx = groupDataSetx.map(new UncaluteAvtCostRecordFunction(groupDataSetx.getRowMeta()));
                }
            }
            // Rows outside bill groups are padded with groupinfovalues " " and, when a bill filter
            // is set, uncaluteentryname "0".
            DataSetX unGroupDataSetx = allData.filter("rowtype not in ('1','2')");
            if (StringUtils.isNotEmpty(billNoFilterStr)) {
                unGroupDataSetx = unGroupDataSetx.addFields(new Field[]{new Field("groupinfovalues", DataType.StringType),
                        new Field("uncaluteentryname",DataType.StringType)}, new Object[]{" ","0"});
            }else {
                unGroupDataSetx = unGroupDataSetx.addFields(new Field[]{new Field("groupinfovalues", DataType.StringType)}, new Object[]{" "});
            }
            // The union is then split by queue type: out-queue rows are costed per groupno,
            // in-queue rows per sort list, material, account, period and range, and the two
            // none-queue variants per material, account, period, range and dimension values, the
            // empty variant also by divideBasisValue.
            allData = groupDataSetx.union(unGroupDataSetx);
            //核算--------------------------------------------
            //出队列
            DataSetX outQueueData = allData.filter(new FilterOutQueueFunction(allData.getRowMeta()));
            //按组号分组核算
            outQueueData = outQueueData.groupBy("groupno").reduceGroup(new OutAccountTypeFunction(outQueueData.getRowMeta(),
                    commonInfo, holder.getCostAccountMap()));
            //入队列
            DataSetX inQueueData = allData.filter(new FilterInQueueFunction(allData.getRowMeta()));
            //同物料同成本账簿分组排序
            inQueueData = inQueueData.groupBy("sortlistid", "material", "costaccount", "periodid", "calRange")
                    .reduceGroup(new InAccountTypeFunction(inQueueData.getRowMeta(), commonInfo, holder.getCostAccountMap()));
            //空队列
            DataSetX noneQueueData4Empty = allData.filter(new FilterNoneQueue4EmptyFunction(allData.getRowMeta()));
            noneQueueData4Empty = noneQueueData4Empty.groupBy("material", "costaccount", "periodid", "calRange",
                            "divideBasisValue", "calDimensionValue")
                    .reduceGroup(new NoneAccountTypeFunction(noneQueueData4Empty.getRowMeta(), commonInfo, holder.getCostAccountMap()));
            //非空队列
            DataSetX noneQueueData4NotEmpty = allData.filter(new FilterNoneQueue4NotEmptyFunction(allData.getRowMeta()));
            noneQueueData4NotEmpty = noneQueueData4NotEmpty.groupBy("material", "costaccount", "periodid", "calRange",
                            "calDimensionValue")
                    .reduceGroup(new NoneAccountTypeFunction(noneQueueData4NotEmpty.getRowMeta(), commonInfo,
                            holder.getCostAccountMap()));
            // The delete-branch join that follows selects no right-side fields, so it adds no
            // columns to the cost update rows.
            DataSetX costUpdateData = inQueueData.union(outQueueData).union(noneQueueData4Empty).union(noneQueueData4NotEmpty);
            //关联成本调整单删除结果
            costUpdateData = costUpdateData.leftJoin(groupBillCostAdjustData).on("entryid","id")
                    .select(costUpdateData.getRowMeta().getFieldNames(),new String[]{});
            // Rows already calculated only get their calculation flag updated, and that branch's
            // output is discarded.
            DataSetX updateCalFlagData = costUpdateData.filter("iscalculated = true");
            //已核算数据只更新核算标志
            if (isCalcByFile && param.isSubTask()) {
                updateCalFlagData = updateCalFlagData
                        .groupBy("costAccount")
                        .reduceGroup(new CostRecordUpdateCalFlagByFileFunction(updateCalFlagData.getRowMeta(),param));
            } else {
                // Outside file mode, flag updates are grouped by modvalue and cost account and
                // written in COSTRECORDUPDATE_BATCHSIZE batches.
                updateCalFlagData = updateCalFlagData
                        .groupBy("modvalue", "costAccount")
                        .reduceGroup(new CostRecordUpdateCalFlagFunction(updateCalFlagData.getRowMeta(),COSTRECORDUPDATE_BATCHSIZE));
            }
            //核算标志更新结果无需收集
            updateCalFlagData.output(new IgnoreOutput());
            // Only rows not yet calculated go on to cost write-back.
            costUpdateData = costUpdateData.filter("iscalculated = false");
            //原子成本拆分,取所有拆分单据，关联父ID,添加父核销相关字段
            DataSetX splitedAllData = null;
            if (isCalcByFile && param.isSubTask()) {
                splitedAllData = session.fromInput(factory.createAllSplitDataInputByDataFile());
            } else {
                splitedAllData = session.fromInput(factory.createAllSplitData());
            }
            splitedAllData = splitedAllData.groupBy("entryid").reduceGroup(new SubElementCostDealFunction(splitedAllData.getRowMeta(), elementMap));
            // Attaches split child records through ancestorentryid, renaming their columns with a
            // child prefix; entries without children keep nulls in these columns.
            costUpdateData = costUpdateData.leftJoin(splitedAllData).on("entryid", "ancestorentryid")
                    .select(DataSetUtil.getAllFieldStr(costUpdateData),
                            new String[]{"writeoffperiod", "writeoffendperiod", "writeoffstatus", "id childheadid", "entryid childid",
                                    "parentid parentid", "baseqty childbaseqty", "issplit childissplit", "isvoucher childisvoucher",
                                    "signnum groupsignnum", "materialcost childmaterialcost",
                                    "fee childfee", "processcost childprocesscost", "manufacturecost childmanufacturecost",
                                    "resource childresource", "ischargeoff childischargeoff",
                                    "ischargeoffed childischargeoffed"});
            // Produces one update row per entry from the entry's own and child columns.
            costUpdateData = costUpdateData.groupBy("entryid")
                    .reduceGroup(new BuildCostRecordUpdateInfoFunction(costUpdateData.getRowMeta(), elementMap));
            //结果数据集的行结构
            RowMeta resultMeta = buildEntryIdMeta();
            //回写成本记录
            boolean enableDiffUpdate = CalDbParamServiceHelper.getBoolean("enable_cost_diff_update");
            // File mode writes per cost account from the data file; otherwise rows are grouped by
            // mod and cost account, with the diff-update flag passed on.
            if (isCalcByFile && param.isSubTask()) {
                costUpdateData = costUpdateData
                        .groupBy("costAccount")
                        .reduceGroup(new CostRecordUpdateByFileFunction(costUpdateData.getRowMeta(),resultMeta,param));
            } else {
                costUpdateData = costUpdateData
                        .groupBy("mod", "costAccount")
                        .reduceGroup(
                                new CostRecordUpdateFunction(costUpdateData.getRowMeta(), resultMeta, COSTRECORDUPDATE_BATCHSIZE, enableDiffUpdate));
            }

            // With same-domain transfers, the highest unit costs of OUT rows with sub-element > 0
            // and costpricesource H are taken per domain and sub-element; e.g. unit costs 3 and 4
            // in one domain and sub-element give 4. Transfer rows get these prices and are written
            // back by their own function.
            if(ignoreSameCostDomain){
                //同一成本核算域内直接调拨，按出库单位成本回写调拨数据
                DataSetX  matPriceData = costUpdateData.filter("subelement>0 and calbilltype = 'OUT' and costpricesource = 'H'")
                        .groupBy("costdomainid","subelement").max("unitactualcost")
                        .max("unitmaterialcost").max("unitfee").max("unitprocesscost")
                        .max("unitmanufacturecost").max("unitresource");
                DataSetX transdirDataSet = session.fromInput(factory.createTradirData(null));
                transdirDataSet = transdirDataSet.leftJoin(matPriceData)
                        .on("costdomainid","costdomainid")
                        .on("elementid","subelement")
                        .select(transdirDataSet.getRowMeta().getFieldNames(),
                                new String[]{"unitactualcost", "unitmaterialcost", "unitfee", "unitprocesscost","unitmanufacturecost", "unitresource"});
                DataSetX transdirCostUpdateData = transdirDataSet.groupBy("mod")
                        .reduceGroup(
                                new CostRecordTransdirDataSetBillUpdateFunction(transdirDataSet.getRowMeta(), resultMeta, COSTRECORDUPDATE_BATCHSIZE));
                // Sub-element rows are dropped from the result and replaced by the transfer
                // write-back results.
                costUpdateData = costUpdateData.filter("subelement=0").union(transdirCostUpdateData);
            }

            if (useStandardFallback) {
                ProfitCenterFailCostHelper.calProfitCenterFailCost(holder, true);
            }
            //汇集分布式计算成果
            DataSetOutput resultSet = new DataSetOutput(resultMeta);
            resultId = resultSet.getId();
            costUpdateData.output(resultSet);
        } catch (Exception e) {
            // Errors while building the flow are recorded on the calculation step and rethrown.
            setProgress(55, 1043473988375819264L, System.currentTimeMillis() - startTime, CommonUtils.getLogMessage(e), 0L);
            throw e;
        }
        return resultId;
    }

    /**
     * Scans result entries for this task's check plan and the given check task: the first B or C
     * returns B, otherwise any A gives E, and no rows or only other codes leave A. E.g. entries A,
     * A give E; A, C give B.
     */
    private String getCheckStatus(Long checkTaskId){
        String checkStatus = "A";
        //检查计划ID和检查任务进行过滤
        QFilter q = new QFilter("checkplan", "=", Long.parseLong(this.taskId));
        q.and("checktask","=",checkTaskId);
        DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_datacheck_result", "id,entryentity.entrystatus", q.toArray(), null);
        for (Row row : checkResultDataSet) {
            String result = row.getString("entryentity.entrystatus");
            if("B".equals(result) || "C".equals(result)){
                checkStatus = "B";//只要有一个B或C，直接停止
                break;
            } else if("A".equals(result)){
                checkStatus = "E";//有A，但无B或C，还可以继续执行
            }
        }
        return checkStatus;
    }

    /**
     * Merges ranges per cost account, unioning their material ids and keeping the first range's
     * period id, then dispatches one balance recalculation job per cost account in app cal. A
     * range without a material set adds an empty set, so an account whose ranges are all-material
     * gets an empty material set in its job.
     */
    private void callBalReCal(CalOutDataRangeHolder holder, CalCulateOutParams param) throws KDBizException {
        Map<Long, Set<Long>> costAccountMatIDsMap = new HashMap<>(16);
        Map<Long, Long> costAccountPeriodMap = new HashMap<>(16);
        Map<Long, String> costAccountNumberMap = new HashMap<>(16);
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            Long costAccountId = range.getCostAccountId();
            if (costAccountPeriodMap.get(costAccountId) == null) {
                costAccountPeriodMap.put(costAccountId, range.getPeriodId());
            }
            List<Set<Object>> materialSetList = range.getMaterialSetList();
            Set<Long> matIds = new HashSet<>();
            if (materialSetList != null && !materialSetList.isEmpty()) {
                for (Set<Object> materialIdSet : range.getMaterialSetList()) {
                    for (Object materialId : materialIdSet) {
                        matIds.add((Long) materialId);
                    }
                }
            }
            if (costAccountMatIDsMap.get(costAccountId) == null) {
                costAccountMatIDsMap.put(costAccountId, matIds);
            } else {
                costAccountMatIDsMap.get(costAccountId).addAll(matIds);
            }
        }
        // Account numbers are loaded only for the job names; an account without a row appears as
        // "null" in its name.
        DynamicObject[] costAccounts = BusinessDataServiceHelper.load("cal_bd_costaccount", "id,number", new QFilter("id", "in", costAccountMatIDsMap.keySet()).toArray());
        for (DynamicObject costAccount : costAccounts) {
            costAccountNumberMap.put(costAccount.getLong("id"), costAccount.getString("number"));
        }
        for (Map.Entry<Long, Set<Long>> costAccountMatIDs : costAccountMatIDsMap.entrySet()) {
            BalanceReCalParams reCalParam = new BalanceReCalParams();
            Long costAccountId = costAccountMatIDs.getKey();
            Set<Long> costAccoutSet = new HashSet<>(16);
            costAccoutSet.add(costAccountId);
            reCalParam.setCostAccColl(costAccoutSet);
            reCalParam.setPeriod(costAccountPeriodMap.get(costAccountId));
            reCalParam.setMaterialIdSet(costAccountMatIDs.getValue());
            Map<String, Object> jobParams = new HashMap<>();
            jobParams.put("param", SerializationUtils.toJsonString(reCalParam));
            jobParams.put("taskid", this.taskId);
            JobInfo job = new JobInfo();
            //出库核算【任务ID】调用余额重算，成本账簿编号【编号】
            String OpName = ResManager.loadKDString("出库核算【%1$s】调用余额重算，成本账簿编号【%2$s】", "CalculateOutService_8",
                            "fi-calx-algox", new Object[0]);
            OpName = String.format(OpName, taskId, costAccountNumberMap.get(costAccountId));
            job.setTaskDefineId("2TEDDALLDB2J");
            job.setName(OpName);
            job.setJobType(CalculateParamHelper.getJobType());
            job.setParams(jobParams);
            job.setAppId("cal");
            job.setTaskClassname("kd.fi.cal.formplugin.calculate.in.BalanceReCalTask");
            job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            job.setRunByLang(Lang.get());
            JobClient.dispatch(job);
        }

    }

    /**
     * Layout of the result output: doCalculateOut reads entryid, headid, billtypenum and changed
     * from it, and the same-domain branch filters on subelement, calbilltype and costpricesource.
     */
    private RowMeta buildEntryIdMeta() {
        Field[] resultFields = new Field[15];
        resultFields[0] = new Field("entryid", DataType.LongType);
        resultFields[1] = new Field("headid", DataType.LongType);
        resultFields[2] = new Field("billtypenum", DataType.StringType);
        resultFields[3] = new Field("rptid", DataType.LongType);
        resultFields[4] = new Field("costdomainid", DataType.StringType);
        resultFields[5] = new Field("unitactualcost", DataType.BigDecimalType);
        resultFields[6] = new Field("unitmaterialcost", DataType.BigDecimalType);
        resultFields[7] = new Field("unitfee", DataType.BigDecimalType);
        resultFields[8] = new Field("unitprocesscost", DataType.BigDecimalType);
        resultFields[9] = new Field("unitmanufacturecost", DataType.BigDecimalType);
        resultFields[10] = new Field("unitresource", DataType.BigDecimalType);
        resultFields[11] = new Field("subelement", DataType.LongType);
        resultFields[12] = new Field("calbilltype", DataType.StringType);
        resultFields[13] = new Field("costpricesource", DataType.StringType);
        resultFields[14] = new Field("changed", DataType.BooleanType);
        RowMeta resultMeta = new RowMeta(resultFields);
        return resultMeta;
    }

    /**
     * 解析AlgoException继续向外抛出 KDBizException
     *
     * @param e AlgoException
     */
    private void analysisException(AlgoException e) {
        // Walks the cause chain: a SerializedThrowable from the Flink runtime is deserialized and
        // checked, and the first KDBizException found, wrapped or direct, is thrown. When none is
        // found, the original AlgoException is rethrown, so this method returns only by throwing.
        Throwable t = e.getCause();
        while (t != null) {
            if (t instanceof SerializedThrowable) {
                SerializedThrowable st = (SerializedThrowable) t;
                Throwable kt = st.deserializeError(null);
                if (kt instanceof KDBizException) {
                    throw (KDBizException) kt;
                }
            }
            if (t instanceof KDBizException) {
                throw (KDBizException) t;
            }
            t = t.getCause();
        }
        throw e;
    }

    /**
     * Builds the shared parameter cache: calc-by-element flag per cost account, profit add-price
     * flag per calc org, three org parameters, and the current period of each cost account in the
     * range.
     */
    private ParamCache buildParamCache(CalOutDataRangeHolder holder) {
        ParamCache cache = new ParamCache();
        QFilter q = new QFilter("id", "in", holder.getCostAccountSet());
        DynamicObjectCollection costAccountCol = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calorg,calpolicy.calbycostelement", q.toArray());
        Set<Long> calOrgIdSet = new HashSet<>(costAccountCol.size());
        Map<Long, Boolean> calByElementMap = new HashMap<>(costAccountCol.size());
        for (DynamicObject costAccount : costAccountCol) {
            calOrgIdSet.add(costAccount.getLong("calorg"));
            calByElementMap.put(costAccount.getLong("id"), Boolean.valueOf(costAccount.getBoolean("calpolicy.calbycostelement")));
        }
        cache.setCostAccountCalbyElement(calByElementMap);
        Map<Long, Boolean> orgEnableProMap = CalXProfitAddPriceHelper.getOrgEnableProMap(calOrgIdSet);
        cache.setCalOrgEnableProfitMap(orgEnableProMap);
        cache.loadOrgParams(calOrgIdSet, "iscyclebillcal", "creatediffbilltype", "diffrange");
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
     * Right-side select list for the bill group join: each "source alias" pair renames a column
     * with a group prefix, ischargeoffed keeps its name, addpricefield is added only when rowMeta
     * has it, and each sub-element id gets its own column, e.g. id 101 gives "101 group101".
     */
    private String[] getGroupBizFields(Map<Long, CostSubElement> elementMap, RowMeta rowMeta) {
        List<String> fields = new ArrayList(25 + elementMap.size());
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
        fields.add("costpricesource groupcostpricesource");// 成本价来源
        fields.add("designatedcost groupdesignatedcost");// 指定成本
        fields.add("ischargeoffed");// 核销标志
        fields.add("auditdate groupauditdate");// 审核日期
        int addPriceFieldIndex = rowMeta.getFieldIndex("addpricefield", false);
        if (addPriceFieldIndex > -1) {
            fields.add("addpricefield groupaddpricefield");// 加价字段
        }
        for (Long key : elementMap.keySet()) {
            fields.add(key + " group" + key);
        }
        fields.add("material groupmaterial");
        return fields.toArray((String[]) fields.toArray(new String[fields.size()]));
    }

    /**
     * Loads sub-elements with syncflag 1, joined to their element detail rows and ordered by
     * number; the LinkedHashMap keeps that order. A sub-element linked to several elements keeps
     * the element of its last row, since put overwrites.
     */
    private Map<Long, CostSubElement> getElementMap() {
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet subElementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cad_subelement", "id,number,name,type", q.toArray(), null)) {
            try (DataSet relationSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cad_elementdetail", "element,subelement", null, null)) {
                try (DataSet finalSet = subElementSet.join(relationSet, JoinType.INNER).on("id", "subelement")
                        .select(new String[]{"id", "number", "name", "type", "element"}).finish()
                        .orderBy(new String[]{"number"})) {
                    Map<Long, CostSubElement> subElementMap = new LinkedHashMap(16);
                    while (finalSet.hasNext()) {
                        Row row = finalSet.next();
                        Long id = row.getLong("id");
                        subElementMap.put(id, new CostSubElement(id, row.getLong("element"), row.getString("name"), row.getString("type")));
                    }

                    return subElementMap;
                }
            }
        }
    }

    /**
     * 创建计算范围内期初的先进先出行项
     */
    private void calFIFOBalBegin(CalOutDataRangeHolder holder) {
        // All-material ranges run one calculation with an empty material set and a null range id;
        // otherwise one calculation runs per material subset, ids converted through toString so
        // Integer and Long both work, e.g. Integer 7 becomes 7L.
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            long costAccountId = range.getCostAccountId();
            if (range.isAllMaterial()) {
                FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, null, new HashSet<>(1));
                cal.calculate();
            } else {
                for (Set<Object> materialSet : range.getMaterialSetList()) {
                    Set<Long> mSet = new HashSet<>(materialSet.size());
                    for (Object id : materialSet) {
                        mSet.add(Long.valueOf(id.toString()));
                    }
                    FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, null, mSet);
                    cal.calculate();
                }
            }
        }
    }

    /**
     * Same loop as calFIFOBalBegin, but passes the range id and calls calFIFOPeriodBal.
     */
    private void calFIFOPeriodBalBegin(CalOutDataRangeHolder holder) {
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            long costAccountId = range.getCostAccountId();
            if (range.isAllMaterial()) {
                FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId, range.getCalRangeId(),
                        new HashSet<>(1));
                cal.calFIFOPeriodBal();
            } else {
                for (Set<Object> materialSet : range.getMaterialSetList()) {
                    Set<Long> mSet = new HashSet(materialSet.size());
                    for (Object id : materialSet) {
                        mSet.add(Long.valueOf(id.toString()));
                    }
                    FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId,
                            range.getCalRangeId(), mSet);
                    cal.calFIFOPeriodBal();
                }

            }

        }
    }

    /**
     * 处理前期成本调整单
     *
     * @param holder
     */
    private void handlePreCostAdjustBill(CalOutDataRangeHolder holder) {
        // Same per-range, per-material-subset loop, calling handlePreCostAdjustBills with the
        // range id.
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            long costAccountId = range.getCostAccountId();
            if (range.isAllMaterial()) {
                FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId,range.getCalRangeId(), new HashSet<>(1));
                cal.handlePreCostAdjustBills();
            } else {
                for (Set<Object> materialSet : range.getMaterialSetList()) {
                    Set<Long> mSet = new HashSet(materialSet.size());
                    for (Object id : materialSet) {
                        mSet.add(Long.valueOf(id.toString()));
                    }
                    FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId,range.getCalRangeId(), mSet);
                    cal.handlePreCostAdjustBills();
                }
            }
        }
    }

    /**
     * Shared context handed to every distributed function: report flags, mode map, balance
     * calculator, parameter cache, sub-elements, group cost classes, calculation time, task id and
     * group account ids of the cost accounts in range.
     */
    private CommonInfo buildCommonInfo(CalCulateOutParams param, CalOutDataRangeHolder holder) {
        CommonInfo commonInfo = new CommonInfo();
        commonInfo.setWriteRpt(param.isWriteRpt());
        commonInfo.setOnlyWriteErrRpt(param.isWriteErrRpt());
        commonInfo.setRunningModeMap(param.getRunningModeMap());
        commonInfo.setBalanceCalculator(new BalanceCalculator());
        commonInfo.setParamCache(this.buildParamCache(holder));
        commonInfo.setElementMap(this.getElementMap());
        commonInfo.setCalGroupCostImplClasses(this.getCalGroupCostClasses());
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
        //按成本账簿获取集团账簿
        Set<Long> groupAcctIds = new CalGroupAccountHelper().getGroupAcctIds(holder.getCostAccountSet());
        commonInfo.setGroupAcctIds(groupAcctIds);
        Long defMatEleId4MatWf = CostElementHelper.getDefMatEleId4MatWf();
        commonInfo.setDefMatEleId4MatWf(defMatEleId4MatWf);
        Long defProcessEleId4MatWf = CostElementHelper.getDefProcessEleId4MatWf();
        commonInfo.setDefProcessEleId4MatWf(defProcessEleId4MatWf);
        return commonInfo;
    }

    /**
     * Saves only the overall percentage; returns without saving when no progress record was
     * loaded. The save runs inside TX.requiresNew(), and an error while closing that transaction
     * is attached to the save error as suppressed.
     */
    private void setProgress(int progress) {
        if (this.progressInfo == null) {
            return;
        }
        this.progressInfo.set("progress", progress);
        TXHandle tx = TX.requiresNew();
        Throwable error = null;

        try {
            SaveServiceHelper.save(new DynamicObject[]{this.progressInfo});
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * Marks stepId finished (A) with its elapsed time, or failed (B) with errInfo when errInfo is
     * non-empty, and marks nextStepId running (C); 0 skips either. E.g. (50, check step, t,
     * "fail", 0) marks the check step failed and starts no step.
     */
    private void setProgress(int progress, long stepId, long time, String errInfo, long nextStepId) {
        if (this.progressInfo == null) {
            return;
        }
        this.progressInfo.set("progress", progress);
        DynamicObject entry;
        if (stepId != 0L) {
            entry = this.progressEntryMap.get(stepId);
            entry.set("status", "A");
            entry.set("time", time);
            if (!StringUtils.isEmpty(errInfo)) {
                entry.set("errorinfo_tag", errInfo);
                entry.set("status", "B");
            }
        }
        if (nextStepId != 0L) {
            entry = this.progressEntryMap.get(nextStepId);
            entry.set("status", "C");
        }
        TXHandle tx = TX.requiresNew();
        Throwable error = null;
        try {
            SaveServiceHelper.save(new DynamicObject[]{this.progressInfo});
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }
    }

    /**
     * Sets an explicit status on one step and saves the record the same way as setProgress.
     */
    private void setProgressStatus(long stepId, String status) {
        if (this.progressInfo == null) {
            return;
        }
        DynamicObject entry;
        if (stepId != 0L) {
            entry = this.progressEntryMap.get(stepId);
            entry.set("status", status);
        }
        TXHandle tx = TX.requiresNew();
        Throwable error = null;
        try {
            SaveServiceHelper.save(new DynamicObject[]{this.progressInfo});
        } catch (Throwable e) {
            error = e;
            throw e;
        } finally {
            if (tx != null) {
                if (error != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }
    }

    /**
     * Stores value under calOutRangeMap[key][index], creating the inner map on first use; e.g. key
     * "calOrgIdMap", index 2 and org 88 give {"calOrgIdMap": {2: 88}}.
     */
    private void setRangeMapValue(final Map<String, Map<Integer, Object>> calOutRangeMap, final String key, final Object value,final int index){
        Map<Integer, Object> dimMap;
        if (calOutRangeMap.get(key) == null){
            dimMap = new HashMap<>(16);
            dimMap.put(index,value);
        } else {
            dimMap = calOutRangeMap.get(key);
            dimMap.put(index,value);
        }
        calOutRangeMap.put(key,dimMap);
    }

    /**
     * Builds per-field maps for the data check service, one index per range; ranges not in their
     * account's current period are skipped without using an index, so indexes run 0..n-1 across
     * all keys. The run-wide isNeedCalculatedLater and voucher flags are repeated at every index.
     */
    private Map<String, Map<Integer, Object>> getCalOutRangeMap(CalOutDataRangeHolder holder, boolean voucherdutweightedavgat) {
        Map<String, Map<Integer, Object>> calOutRangeMap = new HashMap<>(16);
        int index = 0;
        boolean isNeedCalculatedLater = holder.isNeedCalculatedLater();
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {

            List<Set<Object>> materialSetList = range.getMaterialSetList();
            Long costAccountId = range.getCostAccountId();
            Long periodId = range.getPeriodId();
            Long crtPeriod = holder.getCurrentPeirod(costAccountId);
            //跳过非当前期
            if (crtPeriod.compareTo(periodId)!=0) {
                continue;
            }
            Long calOrgId = range.getCalOrgId();
            Long calRangeId = range.getCalRangeId();
            Date startDate = range.getStartDate();
            Date endDate = range.getEndDate();
            Integer period = range.getPeriod();
            boolean isAllMaterial = range.isAllMaterial();

            setRangeMapValue(calOutRangeMap,"materialSetListMap",materialSetList,index);
            setRangeMapValue(calOutRangeMap,"calOrgIdMap",calOrgId,index);
            setRangeMapValue(calOutRangeMap,"calRangeIdMap",calRangeId,index);
            setRangeMapValue(calOutRangeMap,"costAccountIdMap",costAccountId,index);
            setRangeMapValue(calOutRangeMap,"startDateMap",startDate,index);
            setRangeMapValue(calOutRangeMap,"endDateMap",endDate,index);
            setRangeMapValue(calOutRangeMap,"periodMap",period,index);
            setRangeMapValue(calOutRangeMap,"periodIdMap",periodId,index);
            setRangeMapValue(calOutRangeMap,"isAllMaterialMap",isAllMaterial,index);
            setRangeMapValue(calOutRangeMap,"isNeedCalculatedLaterMap",isNeedCalculatedLater,index);
            setRangeMapValue(calOutRangeMap,"voucherdutweightedavgat",voucherdutweightedavgat,index);
            index ++;
        }
        return calOutRangeMap;
    }

    /**
     * Implementation classes registered for service type B and action ADDAVERAG.
     */
    private List<String> getCalGroupCostClasses() {
        String serviceType = "B";
        String actionName = "ADDAVERAG";
        List<String> implClassList = CalServiceHelper.getServiceSetting(serviceType, actionName);
        return implClassList;
    }

    /**
     * Numbers of enabled bill types in status C whose form is im_saloutbill; used to pick
     * sales-out heads for the completion event.
     */
    private static Set<String> getSalOutBillNums() {
        QFilter filter = new QFilter("enable", "=", true);
        filter.and("status", "=", "C");
        filter.and("billformid", "=", "im_saloutbill");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_billtype", "number", new QFilter[]{filter});

        return (Set) dynamicObjects.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
    }

    /**
     * For matrix runs (flag set or model parameter B), sets WEIGHTAVG and SPPRICE to 1 and every
     * other mode in the map to 0, in place, so addLock, doCalculateOut and CommonInfo see the
     * rewritten map. E.g. {FIFO:2, WEIGHTAVG:0} becomes {FIFO:0, WEIGHTAVG:1}; keys absent from
     * the map stay absent.
     */
    private void setOtherAcctNoCal(CalCulateOutParams param) {
        String calcModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCULATEOUT_MODEL, null);
        boolean isMatrix = param.getMatrix() || "B".equals(calcModel);
        if (isMatrix){
            //矩阵核算时只核算WEIGHTAVG和SPPRICE计价方式
            Map<String, Integer> runningModeMap = param.getRunningModeMap();
            for (Map.Entry<String, Integer> entry : runningModeMap.entrySet()) {
                String key = entry.getKey();
                if (AccountTypeEnum.WEIGHTAVG.getValue().equals(key) || AccountTypeEnum.SPPRICE.getValue().equals(key)) {
                    entry.setValue(1);
                } else {
                    entry.setValue(0);
                }
            }
        }
    }

    /**
     * 将物料ID统一转换为Long类型
     * @param param
     */
    private void convertParamMatIds(CalCulateOutParams param) {
        // Replaces each entry's material id set with a new one where Integer ids become Long, e.g.
        // 42 becomes 42L; any other type is cast to Long and fails with ClassCastException unless
        // it already is one.
        if (param == null) {
            return;
        }
        for (CalCulateOutParamEntry paramEntry : param.getEntrys().values()) {
            if (paramEntry.getMaterialIdSet() == null) {
                continue;
            }
            Set<Object> materialIDs = new HashSet<>();
            for (Object materialid : paramEntry.getMaterialIdSet()) {
                if (materialid instanceof Integer) {
                    materialIDs.add(Long.parseLong(materialid.toString()));
                } else {
                    materialIDs.add((Long) materialid);
                }
            }
            paramEntry.setMaterialIdSet(materialIDs);
        }
    }

    /**
     * 所有核算组织都开启忽略同成本核算域时返回true
     * @return
     */
    private Boolean shouldIgnoreSameCostDomain(CalCulateOutParams param) {
        // Null params or entries give false, any org whose parameter is null or false gives false,
        // and an empty entry map gives true.
        if(param == null || param.getEntrys() == null){
            return false;
        }
        for (CalCulateOutParamEntry entry : param.getEntrys().values()) {
                Long calOrgId =  entry.getCalOrgId();
                Boolean isIgnoreSameCostDomain = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.IGNORE_SAMECOSTDOMAIN, String.valueOf(calOrgId));
                if (isIgnoreSameCostDomain == null || !isIgnoreSameCostDomain) {
                    return false;
                }
        }
        return true;
    }

    /**
     * 调试用，输出数据集内容
     */
    private DataSetX printDataSetX(DataSetX dataSetX,String logDesc){
        // Runs DiffAllocDebugFunction, labelled with logDesc, over the whole dataset as one
        // reduceGroup and returns the resulting dataset.
        DiffAllocDebugFunction debugFunction = new DiffAllocDebugFunction(
                dataSetX.getRowMeta(),logDesc);
        dataSetX = dataSetX.reduceGroup(debugFunction);
        return dataSetX;
    }
}
