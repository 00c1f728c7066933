/*
 * Runs the background main task of outbound cost calculation. The task locks the cost account,
 * optionally builds data files, and refuses to start while another main task for the same account
 * is active. It then splits the requested materials into batch parameter sets, stores one sub-task
 * and one progress record per batch, and dispatches each batch to an asynchronous calculation
 * service. On a retry run it re-dispatches only failed or timed-out sub-tasks of the same
 * calculation number. Errors are cached under a key built from the calculation number and sent to
 * the user's message center, and every lock taken is released in the finally block of execute.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.MoveAvgIntimeCalculateOutService;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalOutLockHelper;
import kd.fi.calx.algox.helper.CalculateOutHelper;
import kd.fi.calx.algox.helper.CalculateParamHelper;
import kd.fi.calx.algox.helper.CostAccountGroupRecordHelper;
import kd.fi.calx.algox.helper.FIFOPeriodDataCalculate;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.helper.SmartSortInvokeHelper;
import kd.fi.calx.algox.helper.StopSyncSettingModifyHelper;
import kd.fi.file.DataFileExInfo;
import kd.fi.file.gen.GenDataContext;
import kd.fi.file.gen.GenDataDispatcher;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Extends the scheduler's AbstractTask, so execute is the only entry point. The instance fields
 * timestampStr, concurrency and COUNT_ROW_SIZE are filled there and read later by the partitioning
 * helpers, so those helpers are only valid after execute has set them.
 */
public class CalculateOutPartitionTask extends AbstractTask
{

	private static final Log logger = LogFactory.getLog(CalculateOutPartitionTask.class);

	/**
	 * Prefix for the distributed lock on one calculation number; the number is appended, so "123"
	 * locks "calx_calculateoutpartition#123" and two runs cannot dispatch the same batches at
	 * once.
	 */
	private static final String PARTITION_DLOCK_KEY = "calx_calculateoutpartition#";

	/**
	 * Prefix for the per-cost-account lock used when the older sort algorithm is active; the cost
	 * account id is appended to it.
	 */
	private static final String COSTACCOUNT_DLOCK_KEY = "calx_calculateout#";

	/**
	 * Flush threshold in saveTaskAndProgress: pending tasks and progress records are written in
	 * chunks of this many objects to bound memory.
	 */
	public static final int SAVE_SIZE = 2000;

	/**
	 * 出库核算分批行数
	 */
	public int COUNT_ROW_SIZE = 50000;

	/**
	 * 并发数
	 */
	private int concurrency = 5;

	/**
	 * Calculation number taken from the "calnumber" parameter at the start of execute; it is used
	 * in lock keys, the error cache key, the task filters, the data file query and the output file
	 * paths.
	 */
	private String timestampStr = null;

	/**
	 * Passed to getCheckStatus as the "checktask" value when reading the pre-calculation check
	 * result of the current main task.
	 */
	private static final Long CHECKBEFORETASK_ID = 1228995490352290816L;

	/**
	 * Order of work: lock, optional data file generation, duplicate-run check, main task build,
	 * then either the retry branch or the new-run branch that partitions and stores sub-tasks, and
	 * finally the dispatch loop. Every Throwable is caught, so the scheduler sees a normal return;
	 * the outcome is reported through msgInfo and the error cache instead.
	 */
	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException
	{
		// The message goes only to the user running the task and is sent from the finally block,
		// so it is delivered on success and on failure unless the run is a timed task.
		MessageInfo msgInfo = new MessageInfo();
		List<Long> userList = new ArrayList<>();
		userList.add(Long.valueOf(ctx.getUserId()));
		msgInfo.setUserIds(userList);
		msgInfo.setNotifyType(MessageChannels.MC.getNumber());
		// Compared with "true" throughout; null or any other value means a first run, which saves
		// a new main task and partitions the parameters.
		String isReStart = (String)paramMap.get("isReStart");

		// Must be set before any helper runs, because getErrCacheKey, genDataFile and the
		// file-based partitioning read this field.
		timestampStr = (String)paramMap.get("calnumber");

		// 出库核算更新每日结存默认开启
		Boolean isUpdateBalAtEnd = paramMap.get("isUpdateBalAtEnd") == null ? Boolean.TRUE
				: (Boolean)paramMap.get("isUpdateBalAtEnd");

		msgInfo.setTitle(ResManager.loadKDString("出库核算", "CalculateOutCostPlugin_14", "fi-calx-algox", new Object[0]));
		String isTimedTask = null;
		DLock partitionLock = null;
		DLock costAccountLock = null;
		Map<String, Integer> runningModeMap = null;
		CalOutDataRangeHolder holder = null;
		boolean checkSuccess = true;
		// Collects WCC locks and their cache keys filled by CalOutLockHelper; the finally block
		// closes every lock and removes every key, whichever branch failed.
		List<DLock> lockList = new ArrayList<>(8);
		List<String> lockStrings = new ArrayList<>(8);
		String userName = null;
		// The same "cal" application cache is used by putErrMsg2Cache and for the lock keys
		// removed in finally.
		IAppCache calCache = AppCache.get("cal");
		// WCC冲突检测
		userName = RequestContext.get().getUserName();

		try
		{
			// A JSON cast failure here throws before any lock is taken and ends up in the catch
			// block like every other error.
			CalCulateOutParams originParam = (CalCulateOutParams)JSONUtils.cast((String)paramMap.get("params"),
					CalCulateOutParams.class);
			// Only the first entry's cost account is used for the lock and for the running-task
			// check; an empty entry map makes iterator().next() throw, which is then reported as
			// an error.
			Long costAccountId = originParam.getEntrys().values().iterator().next().getCostAccountId();
			String mulErrMsg =
					ResManager.loadKDString("同一账簿下存在正在运行出库核算任务，请稍后再试。", "CalculateOutService_2", "fi-calx-algox");
			// Two locking schemes: with the new sort algorithm, WCC locks are acquired per account
			// through CalOutLockHelper; otherwise one DLock per cost account is tried once without
			// waiting.
			if (SmartSortInvokeHelper.isNewSortAlgorithm())
			{
				// 验证wcc锁
				Map<Long, String> acctInfoCache = new HashMap<>();
				// Conflicting accounts come back as a non-empty map; locks that were acquired
				// before the conflict are already in lockList, so finally still closes them.
				Map<Long, String> wccConflicts = CalOutLockHelper.acquireWccLocks(
						originParam, Collections.emptyMap(), lockList, lockStrings, calCache, userName, acctInfoCache);
				if (!wccConflicts.isEmpty())
				{
					String conflictMsg = CalOutLockHelper.buildConflictMessage(wccConflicts, acctInfoCache);
					// 将错误信息放到缓存中
					putErrMsg2Cache(isReStart, conflictMsg);
					throw new KDBizException(conflictMsg);
				}
			}
			else
			{
				// 先锁核算账簿，如果加不上锁说明有出库核算任务
				costAccountLock = DLock.create(COSTACCOUNT_DLOCK_KEY + costAccountId);
				// tryLock returns at once; if another run holds the account lock, the task fails
				// fast with the "task already running" message instead of waiting.
				if (!costAccountLock.tryLock())
				{
					// 将错误信息放到缓存中
					putErrMsg2Cache(isReStart, mulErrMsg);
					throw new KDBizException(mulErrMsg);
				}
			}
			// 大数据文件
			genDataFile(paramMap, isReStart, originParam);

			// 判定是否有同一账簿下的出库核算任务运行,同一账簿只能有一个出库任务
			Calendar now = Calendar.getInstance();
			// Calendar is lenient, so on the 1st of a month day 0 rolls back to the last day of
			// the previous month; the result is a point one day earlier than now.
			now.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) - 1);
			// 查询主任务状态为：创建 或 进行中 的任务
			QFilter mainTaskFilter = new QFilter("ismaintask", "=", "1");
			// 1天内创建的主任务
			mainTaskFilter.and(new QFilter("starttime", ">", now.getTime()));
			// Statuses B and G are the in-progress and created states, as buildMainTask sets G and
			// the dispatch step sets B.
			mainTaskFilter.and("status", "in", new HashSet<>(Arrays.asList("B", "G")));
			// Excludes the current calculation number, so a retry does not see its own main task
			// as a competing run.
			mainTaskFilter.and(new QFilter("calnumber", "!=", timestampStr)); // 过滤自己
			mainTaskFilter.and(new QFilter("tasktype", "=", "A"));
			// Each matching main task's stored params are parsed to find its cost account; any
			// match with the current account aborts the run with the same message as a lock
			// conflict.
			DynamicObject[] allMainTasks = BusinessDataServiceHelper.load("cal_task",
					"id,calnumber,params_tag", mainTaskFilter.toArray());
			for (DynamicObject mainTask : allMainTasks)
			{
				String params = mainTask.getString("params_tag");
				CalCulateOutParams runningParam = (CalCulateOutParams)JSONUtils.cast(params, CalCulateOutParams.class);
				Long runnintCostAccountId = runningParam.getEntrys().values().iterator().next().getCostAccountId();
				// 如果同一账簿有任务正在运行,抛出异常
				if (costAccountId.equals(runnintCostAccountId))
				{
					throw new KDBizException(mulErrMsg);
				}
			}

			// 生成主任务号，任务是创建状态
			Long timestamp = (Long)paramMap.get("timestamp");
			// Set before buildMainTask serialises originParam, so the stored params_tag carries
			// the end-of-run balance flag and the partitioning passes it to every batch.
			originParam.setUpdateBalAtEnd(isUpdateBalAtEnd);
			// The main task is built on both branches but saved only on a first run; a retry keeps
			// the main task stored by its earlier run.
			DynamicObject mainTask = buildMainTask(timestamp, originParam);
			List<Object[]> tasks = null;

			// Retry branch: defaults are 4 attempts, 180 minutes wait timeout and 60 minutes run
			// timeout when the parameters are empty; the limits drive the filters in
			// getAndConstructorParams.
			if (isReStart != null && "true".equals(isReStart))
			{
				isTimedTask = (String)paramMap.get("isTimedTask");
				String timesStr = (String)paramMap.get("times");
				String waitTimeOutMinStr = (String)paramMap.get("waitTimeOutMins");
				String runTimeOutMinStr = (String)paramMap.get("runTimeOutMins");
				if (StringUtils.isEmpty(timesStr))
				{
					timesStr = "4";
				}
				if (StringUtils.isEmpty(waitTimeOutMinStr))
				{
					waitTimeOutMinStr = "180";
				}
				if (StringUtils.isEmpty(runTimeOutMinStr))
				{
					runTimeOutMinStr = "60";
				}
				// parseInt throws NumberFormatException for a non-numeric value; the catch block
				// below reports it like any other failure.
				int times = Integer.parseInt(timesStr);
				int waitTimeOutMins = Integer.parseInt(waitTimeOutMinStr);
				int runTimeOutMins = Integer.parseInt(runTimeOutMinStr);
				tasks = getAndConstructorParams(timestampStr, times, runTimeOutMins, waitTimeOutMins);
			}
			else
			{
				// 锁定后再保存主任务
				SaveServiceHelper.save(new DynamicObject[] { mainTask });

				// 并发数
				concurrency = Integer.parseInt((String)paramMap.get("concurrency"));
				// 每批材料最大数量
				int batchmatsize = Integer.parseInt((String)paramMap.get("batchmatsize"));
				// Overwrites the default row limit of 50000 used by getPartitionMaterialList;
				// batchrowsize, batchmatsize and concurrency must all be present on a first run or
				// parseInt fails.
				COUNT_ROW_SIZE = Integer.parseInt((String)paramMap.get("batchrowsize"));
				// The id was generated by buildMainTask; the check job and getCheckStatus use it
				// to link check results to this main task.
				long mainTaskId = mainTask.getLong("id");
				// 勾选了出库核算前检查时才需要调用
				if (originParam.getCheckItems().get("D") != null)
				{
					// 调用出库检查
					sendDataCheckJob(originParam, timestamp.toString(), mainTaskId, "A");
				}

				// 刷新排序任务组别
				if (!SmartSortInvokeHelper.isNewSortAlgorithm())
				{
					// With the old sort algorithm the group records are refreshed; with the new
					// one the smart sort runs instead. getGroupMaterialsMap later reads
					// cal_sortresult for the account.
					CostAccountGroupRecordHelper.refreshGroupRecordByTime();
				}
				else
				{
					SmartSortInvokeHelper.invokeSmartSortBeforeLock(originParam);
				}
				// Each value is the running mode for one account type; a value of 0 means that
				// type is not calculated, which addLock, the FIFO steps and releaseLock all test.
				runningModeMap = originParam.getRunningModeMap();
				CalCulateOutParams oldParam = (CalCulateOutParams)JSONUtils.cast((String)paramMap.get("oldparams"),
						CalCulateOutParams.class);
				// 并行计算结构
				holder = new CalOutDataRangeHolder(oldParam);
				// 增加锁
				addLock(runningModeMap, holder.getCalorgMapPeriod().keySet());

				// 计算FIFO核算账簿期初
				if (0 != (Integer)originParam.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue()))
				{
					// FIFO opening balances are computed here, before the batches exist, so every
					// batch starts from the same balance; the same applies to the cost-table FIFO
					// step below.
					calFIFOBalBegin(holder);
				}

				// 计算成本表区间生成FIFO
				if (0 != (Integer)originParam.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue()))
				{
					calFIFOPeriodBalBegin(holder);
				}

				// 调用重工接口
				CommonInfo commonInfo = new CommonInfo();
				// Rework pricing is triggered once on the main task only; the partitioning sets
				// InvockCostprice4Rework to false on every batch, so batches never trigger it
				// again.
				if (oldParam.isInvockCostprice4Rework() && commonInfo.enableRework())
				{
					commonInfo.invockCostprice4Rework(oldParam);
				}


				// 根据是否采用文件读数选择拆分子任务的方案
				Boolean isCalcByFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DATA_FROM_FILE);
				// Data-file mode takes one batch per stored data file record; otherwise materials
				// are batched by count and row volume from the database.
				List<CalCulateOutParams> paramsList = (isCalcByFile ?
						analyseAndPartitionParamsByDataFile(originParam) :
						analyseAndPartitionParams(originParam, batchmatsize));


				/**
				 * 查询出库检查项结果，如果检查成功则继续执行出库核算任务，否则终止任务，解除所有锁，提示检查结果
				 */
				if (originParam.getCheckItems().get("D") != null)
				{
					// Blocks until a check result exists for this main task; "B" means at least
					// one check entry ended in status B or C.
					String checkStatus = getCheckStatus(CHECKBEFORETASK_ID, mainTaskId);
					// 检查结果失败
					if ("B".equals(checkStatus))
					{
						// The main task is marked D and saved, and checkSuccess is cleared so the
						// finally block releases the stop-sync locks taken by addLock.
						mainTask.set("status", "D");
						SaveServiceHelper.save(new DynamicObject[] { mainTask });
						checkSuccess = false;
						throw new KDBizException(ResManager.loadKDString("出库核算检查不通过，请选中主任务，联查检查结果。",
								"CalculateOutService_3", "fi-calx-algox"));
					}
				}

				// 保存批次任务；保存批次进度（可能会很大）
				tasks = saveTaskAndProgress(timestamp, paramsList, originParam);
			}
			// 存在待执行的批次任务
			if (tasks != null && !tasks.isEmpty())
			{
				// 获取并锁定主任务号
				partitionLock = DLock.create(PARTITION_DLOCK_KEY + timestampStr);
				// Taken after all batches are stored; a timed retry that finds the lock held
				// returns silently, and the finally block still runs and skips the message for
				// timed tasks.
				if (!partitionLock.tryLock())
				{
					if ("true".equals(isTimedTask))
					{
						return;
					}
					else
					{
						String msg =
								String.format(
										ResManager.loadKDString("%1$s:项目任务号正在运行出库核算任务，请稍后再试。",
												"CalculateOutService_6", "fi-calx-algox"),
										timestampStr);
						throw new KDBizException(msg);
					}
				}

				// 处理批次任务
				int curBatch = 0;
				// curBatch and size are counted but not read inside the loop.
				int size = tasks.size();
				for (Object[] curTask : tasks)
				{
					curBatch++;
					DynamicObject taskInfo = (DynamicObject)curTask[0];
					CalCulateOutParams curparam = (CalCulateOutParams)curTask[1];
					String calTaskId = taskInfo.getString("id");
					String sysTaskId;
					// 子任务支持瞬时任务
					String calModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALC_MODEL, null);
					// The precedence is (not A and not B) or movedavg mode is 0. For example
					// calModel "A" with movedavg mode 1 makes both sides false and picks the
					// intime service; calModel "C" always picks the general service.
					if (!"A".equals(calModel)
							&& !"B".equals(calModel)
							|| 0 == curparam.getRunningModeMap()
									.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()))
					{
						CalculateOutService service = new CalculateOutService(calTaskId);
						sysTaskId = service.calCulateOutAsync(curparam);
					}
					else
					{
						MoveAvgIntimeCalculateOutService service = new MoveAvgIntimeCalculateOutService(calTaskId);
						sysTaskId = service.calCulateOutAsync(curparam);
					}
					// 更新子任务状态
					taskInfo.set("taskid", sysTaskId);
					// Stores the scheduler job id returned by the service on the sub-task, one
					// save per batch.
					SaveServiceHelper.save(new DynamicObject[] { taskInfo });
					// 稍作等待，避免瞬间压力过大
					int durSec = 2;
					try
					{
						// Pause of 2 × 100 = 200 ms between batches; an interrupt is only logged
						// and the loop goes on.
						Thread.sleep(durSec * 100);
					}
					catch (InterruptedException e)
					{
						logger.info("CalculateOutPartitionTask->execute error", e);
					}
				}

				// 更新主任务状态为：进行中
				// A retry's main task is in progress already; the one built above is not stored.
				if (!"true".equals(isReStart))
				{
					mainTask.set("status", "B");
					SaveServiceHelper.save(new DynamicObject[] { mainTask });
				}
				// The message reports the number of dispatched batches and the calculation number;
				// a run where nothing is dispatched leaves the content unset.
				String msg = ResManager.loadKDString("出库核算主任务运行成功，共有%1$s批子任务，计算任务号为“%2$s”。",
						"CalculateOutService_4", "fi-calx-algox");
				msg = String.format(msg, tasks.size(), timestampStr);
				msgInfo.setContent(msg);
			}
		}
		catch (Throwable e)
		{
			// The message content is cut to the first 2000 characters; the cached text below is
			// the full message for business errors and the full stack trace for any other
			// Throwable.
			String error = e.getLocalizedMessage();
			if (error != null && error.length() > 2000)
			{
				msgInfo.setContent(error.substring(0, 2000));
			}
			else
			{
				msgInfo.setContent(error);
			}
			String exMsg = "";
			if (e instanceof KDBizException)
			{
				exMsg = e.getMessage();
			}
			else
			{
				exMsg = ExceptionUtils.getStackTrace(e);
			}
			// 将错误信息放到缓存中
			putErrMsg2Cache(isReStart, exMsg);

			// holder and runningModeMap are set only on the first-run branch after the FIFO data
			// range is built, so locks from addLock are released only when they may have been
			// taken.
			if (holder != null && runningModeMap != null)
			{
				try
				{
					releaseLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
				}
				catch (Exception excep)
				{
					logger.error("出库核算后台任务启动服务异常", excep);
				}
			}
			logger.error("出库核算后台任务出现异常", e);
		}
		finally
		{

			// Both DLocks are closed whether or not tryLock succeeded, as long as they were
			// created.
			if (partitionLock != null)
			{
				partitionLock.close();
			}

			if (costAccountLock != null)
			{
				costAccountLock.close();
			}
			// 关闭锁
			for (DLock lock : lockList)
			{
				lock.close();
			}
			// 移除缓存
			for (String lockString : lockStrings)
			{
				// Removes the cache entries written while acquiring the WCC locks, so the next run
				// does not see them as held.
				calCache.remove(lockString);
			}
			// 发送信息中心
			if (isTimedTask == null || !"true".equals(isTimedTask))
			{
				// Timed retries send no message, on success or on failure.
				MessageCenterServiceHelper.sendMessage(msgInfo);
			}
			// Runs only after a failed pre-calculation check; the check path throws, so the catch
			// block has also run for it.
			if (!checkSuccess && null != holder && holder.getCalorgMapPeriod() != null && runningModeMap != null)
			{
				try
				{
					releaseLock(runningModeMap, holder.getCalorgMapPeriod().keySet());
				}
				catch (Exception excep)
				{
					logger.error("出库核算后台任务启动服务异常", excep);
				}
			}
		}
	}

	/**
	 * <读取核算参数，若开启大数据文件功能且当前任务并非重试执行，则生成数据文件>
	 *
	 * @param paramMap
	 * @param isReStart
	 * @param originParam
	 *
	 * @throws InterruptedException
	 */
	private void genDataFile(Map<String, Object> paramMap, String isReStart,
			CalCulateOutParams originParam) throws InterruptedException
	{
		// Data files are generated only on a first run with the DATA_FROM_FILE parameter on; one
		// synchronous dispatch per entry uses that entry's account, period, dates and the batch
		// sizes, and a "FAIL" result aborts the whole task before the main task is saved.
		Boolean isCalcByFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DATA_FROM_FILE);
		if (((isReStart == null || !"true".equals(isReStart))) && isCalcByFile)
		{
			int batchmatsize = Integer.parseInt((String)paramMap.get("batchmatsize"));
			int rowsize = Integer.parseInt((String)paramMap.get("batchrowsize"));
			Map<String, CalCulateOutParamEntry> entrys = originParam.getEntrys();
			for (CalCulateOutParamEntry entry : entrys.values())
			{
				Long tmpCostAccountId = entry.getCostAccountId();
				Date startDate = entry.getStartDate();
				Date endDate = entry.getEndDate();
				GenDataContext context = new GenDataContext();
				context.setEndDate(endDate);
				context.setStartDate(startDate);
				context.setCostAccountId(tmpCostAccountId);
				context.setPeriodId(entry.getPeriodId());
				context.setPeriod(entry.getPeriod());
				context.setBatchmatsize(batchmatsize);
				context.setRowsize(rowsize);
				GenDataDispatcher dispatcher = new GenDataDispatcher(context);
				String result = dispatcher.dispatchBySync(timestampStr);
				if ("FAIL".equals(result))
				{
					throw new KDBizException(ResManager.loadKDString("生成文件数据失败，请稍后再试。",
							"CalculateOutService_7", "fi-calx-algox"));
				}
			}
		}
	}

	/**
	 * 非重试时将错误信息放到缓存中
	 *
	 * @param isReStart
	 * @param exMsg
	 */
	private void putErrMsg2Cache(String isReStart, String exMsg)
	{
		// On a retry the cache is left untouched; a first run writes the message under the
		// calculation-number key, replacing any earlier value.
		IAppCache appCache = AppCache.get("cal");
		boolean isRetry = isReStart != null && "true".equals(isReStart);
		if (!isRetry)
		{
			appCache.put(getErrCacheKey(), exMsg);
		}
	}

	/**
	 * 获取错误cache的key
	 *
	 * @return
	 *
	 */
	private String getErrCacheKey()
	{
		// For calculation number "123" the key is "calOutMainTaskError-123"; it depends on
		// timestampStr being set first.
		return "calOutMainTaskError-" + timestampStr;
	}

	/**
	 * 解锁
	 *
	 * @param runningModeMap
	 * @param calOrgIdSet
	 *
	 */
	private void releaseLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet)
	{
		// Mirror of addLock: for each of the moving-average-in-time and FIFO types whose running
		// mode is not 0, the same settings call is made with the last flag false instead of true.
		if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0)
		{
			new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
					AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null,
					new HashSet<Long>(0), false);
		}

		if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0)
		{
			new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
					AccountTypeEnum.FIFO.getValue(), null, new HashSet<Long>(0),
					false);
		}
	}

	/**
	 * 加锁
	 *
	 * @param runningModeMap
	 * @param calOrgIdSet
	 *
	 */
	private void addLock(Map<String, Integer> runningModeMap, Set<Long> calOrgIdSet)
	{
		// Calls StopSyncSettingModifyHelper with flag true for the calculating organisations; a
		// null running-mode value for either type would throw on unboxing.
		if (runningModeMap.get(AccountTypeEnum.MOVEDAVG_INTIME.getValue()) != 0)
		{
			new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
					AccountTypeEnum.MOVEDAVG_INTIME.getValue(), null,
					new HashSet<Long>(0), true);
		}

		if (runningModeMap.get(AccountTypeEnum.FIFO.getValue()) != 0)
		{
			new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null,
					AccountTypeEnum.FIFO.getValue(), null, new HashSet<Long>(0), true);
		}
	}

	/**
	 * 计算FIFO核算账簿期初，全物料时按账簿计算，否则按物料分组计算。
	 *
	 * @param holder
	 *
	 */
	private void calFIFOBalBegin(CalOutDataRangeHolder holder)
	{
		// One FIFO opening-balance calculation per range: a single call covers the whole account
		// when the range is all materials, otherwise one call per material set.
		List<CalOutDataRangeHolder.CalOutRange> list = holder.getCalOutRangeList();
		for (CalOutDataRangeHolder.CalOutRange range : list)
		{
			long costAccountId = range.getCostAccountId();
			// 处理全物料
			if (range.isAllMaterial())
			{
				// An empty material set together with a null range id is passed for the
				// all-materials case.
				FIFOPeriodDataCalculate cal =
						new FIFOPeriodDataCalculate(costAccountId, null, new HashSet<>(1));
				cal.calculate();
			}
			else
			{// 按物料分组计算
				for (Set<Object> materialSet : range.getMaterialSetList())
				{
					// Material ids arrive as Objects and are converted through toString to Long,
					// so values such as "1001" or a Long 1001 both become 1001L.
					Set<Long> mSet = new HashSet<>(materialSet.size());
					for (Object id : materialSet)
					{
						mSet.add(Long.valueOf(id.toString()));
					}
					FIFOPeriodDataCalculate cal =
							new FIFOPeriodDataCalculate(costAccountId, null, mSet);
					cal.calculate();
				}
			}
		}
	}

	/**
	 * 计算FIFO成本表账簿期初，全物料时按账簿计算，否则按物料分组计算。
	 *
	 * @param holder
	 *
	 */
	private void calFIFOPeriodBalBegin(CalOutDataRangeHolder holder)
	{
		// Same traversal as calFIFOBalBegin, but passes the range id and calls calFIFOPeriodBal,
		// which computes the cost-table FIFO period balance.
		List<CalOutDataRangeHolder.CalOutRange> list = holder.getCalOutRangeList();
		for (CalOutDataRangeHolder.CalOutRange privot : list)
		{
			long costAccountId = privot.getCostAccountId();
			// 处理全物料
			if (privot.isAllMaterial())
			{
				// Unlike the account-level calculation, the range id is passed here.
				FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId,
						privot.getCalRangeId(), new HashSet<>(1));
				cal.calFIFOPeriodBal();
			}
			else
			{// 按物料分组计算
				for (Set<Object> materialSet : privot.getMaterialSetList())
				{
					Set<Long> mSet = new HashSet<>(materialSet.size());
					for (Object id : materialSet)
					{
						mSet.add(Long.valueOf(id.toString()));
					}
					FIFOPeriodDataCalculate cal = new FIFOPeriodDataCalculate(costAccountId,
							privot.getCalRangeId(), mSet);
					cal.calFIFOPeriodBal();
				}
			}
		}
	}

	/**
	 * <获取失败的批次任务，并重新构建计算参数>
	 *
	 * @param calNumber
	 *            项目号
	 * @param retrytimes
	 *            任务失败的重试次数
	 * @param runnTimeOutMin
	 *            运行超时
	 * @param waitTimeOutMin
	 *            等待超时
	 * @return
	 *
	 */
	private List<Object[]> getAndConstructorParams(String calNumber, int retrytimes, int runnTimeOutMin,
			int waitTimeOutMin)
	{

		// 每个任务失败N次以后，不再重试
		QFilter filter = new QFilter("calnumber", "=", calNumber);
		// A sub-task that has already run retrytimes times is left out; with the default 4, tasks
		// with times 0 to 3 can still be retried.
		filter.and("times", "<", retrytimes);
		filter.and("tasktype", "=", "A");
		filter.and("ismaintask", "=", "0");

		// “失败”或“超过运行时间的等待”的状态条件
		QFilter failFilter = new QFilter("status", "=", "D");
		QFilter runTimeOutMinFilter = new QFilter("status", "=", "B");
		Calendar now = Calendar.getInstance();
		// Minute arithmetic on a lenient Calendar; at 10:30 with a 60 minute run timeout the
		// cut-off is 9:30, so in-progress tasks started at or before 9:30 count as timed out.
		now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) - runnTimeOutMin);
		runTimeOutMinFilter.and("starttime", "<=", now.getTime());
		QFilter waitTimeOutMinFilter = new QFilter("status", "=", "C");
		now = Calendar.getInstance();
		now.set(Calendar.MINUTE, now.get(Calendar.MINUTE) - waitTimeOutMin);
		waitTimeOutMinFilter.and("starttime", "<=", now.getTime());

		// Selects tasks that failed (D), ran past the run timeout (B), or waited past the wait
		// timeout (C).
		filter.and(failFilter.or(runTimeOutMinFilter).or(waitTimeOutMinFilter));

		// 加载失败及超时的任务
		DynamicObject[] taskInfos = BusinessDataServiceHelper.load("cal_task",
				"id,calnumber,taskid,name,creator_id,status,starttime,times,progress_id,params_tag",
				filter.toArray());

		// 处理超过批次重试次数的任务
		QFilter exceedStatusFilter = failFilter.or(runTimeOutMinFilter).or(waitTimeOutMinFilter);
		// Called before the empty check, so tasks past the retry limit are handled even when
		// nothing is left to retry.
		CalculateOutHelper.handleExceededSubTasks(calNumber, retrytimes, exceedStatusFilter);

		// 没有需要重试的任务时返回null
		if (taskInfos == null || taskInfos.length == 0)
		{
			// null makes execute skip locking and dispatch, and no success content is set on the
			// message.
			return null;
		}

		List<Object[]> tasks = new ArrayList<>(taskInfos.length);
		Set<Long> progressIds = new HashSet<>(16);
		for (DynamicObject taskInfo : taskInfos)
		{
			String params_tag = taskInfo.getString("params_tag");
			Long progressId = taskInfo.getLong("progress_id");
			int times = taskInfo.getInt("times");
			progressIds.add(progressId);
			// 设置任务状态
			CalCulateOutParams params = null;
			try
			{
				// If the stored params cannot be parsed, the error is logged and the task is still
				// queued with null params.
				params = (CalCulateOutParams)JSONUtils.cast(params_tag, CalCulateOutParams.class);
				// Each parsed task overwrites the field, so concurrency ends up as the value
				// stored on the last task parsed.
				concurrency = params.getConcurrency();
			}
			catch (IOException e)
			{
				logger.error("CalculateOutPartitionTask->getAndConstructorParams error", e);
			}
			// The attempt count rises by one before dispatch, so the times < retrytimes filter
			// stops selecting a task after the limit.
			taskInfo.set("times", times + 1);
			taskInfo.set("status", "C");
			// 注意等待时间是以starTime为基准
			taskInfo.set("starttime", TimeServiceHelper.now());
			tasks.add(new Object[] { taskInfo, params });
		}

		// 保存计算任务
		SaveServiceHelper.save(taskInfos);

		// 重设进度
		DynamicObject[] progressInfos = BusinessDataServiceHelper.load("cal_progress",
				"progress,entry.status,entry.time", new QFilter("id", "in", progressIds).toArray());
		// Progress is reset to 0 and every step back to status D with time 0, so the retried batch
		// reports progress from scratch.
		for (DynamicObject progressInfo : progressInfos)
		{
			// 重设进度百分比
			progressInfo.set("progress", 0);
			DynamicObjectCollection entry = progressInfo.getDynamicObjectCollection("entry");
			for (DynamicObject entryRow : entry)
			{
				// 重设步骤状态为初始状态，并清零时间
				entryRow.set("status", "D");
				entryRow.set("time", 0);
			}
		}
		SaveServiceHelper.save(progressInfos);
		return tasks;
	}

	/**
	 * 保存批次任务，同时保存任务进度情况
	 *
	 * @param timestamp
	 *            项目号
	 * @param paramsList
	 *            参数分解
	 * @param originParam
	 *            原出库核算参数
	 */
	private List<Object[]> saveTaskAndProgress(Long timestamp, List<CalCulateOutParams> paramsList,
			CalCulateOutParams originParam)
	{
		// Ids for all tasks and progress records are generated in one call each, so batch n uses
		// calTaskIds[n-1] and progressIds[n-1] and each task can reference its progress id before
		// either is saved.
		int size = paramsList.size();
		int curBatch = 1;
		Set<DynamicObject> saveTasks = new HashSet<>(SAVE_SIZE);
		Set<DynamicObject> saveProgresses = new HashSet<>(SAVE_SIZE);

		List<Object[]> tasks = new ArrayList<>(size);
		// The step list is read once and copied into every progress record in ascending number
		// order, with seq running from 1.
		QFilter q = new QFilter("source", "=", "A");
		DynamicObjectCollection steps =
				QueryServiceHelper.query("cal_step", "id,number", q.toArray(), "number asc");

		long[] calTaskIds = DB.genLongIds("cal_task", size);
		long[] progressIds = DB.genLongIds("cal_progress", size);

		// 保存批次任务，同时保存任务进度情况
		for (CalCulateOutParams curparam : paramsList)
		{
			long curTaskId = calTaskIds[curBatch - 1];
			long progressId = progressIds[curBatch - 1];
			DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
			String subJobName = ResManager.loadKDString("出库核算第%1$s批，共%2$s个物料", "CalculateOutCostPlugin_22",
					"fi-calx-algox");
			// For the third of ten batches holding 120 materials, the name gets "3/10" and 120;
			// only the first entry's material set is counted.
			subJobName = String.format(subJobName, "" + curBatch + "/" + size,
					curparam.getEntrys().values().iterator().next().getMaterialIdSet().size());
			taskInfo.set("id", curTaskId);
			taskInfo.set("calnumber", timestamp);
			taskInfo.set("name", subJobName);
			taskInfo.set("creator_id", RequestContext.get().getUserId());
			taskInfo.set("status", "C");
			taskInfo.set("starttime", TimeServiceHelper.now());
			taskInfo.set("tasktype", "A");
			taskInfo.set("progress", progressId);
			taskInfo.set("ismaintask", "0");
			taskInfo.set("times", 0);
			taskInfo.set("queryscheme", curparam.getQuerySchemeId());
			// Every batch stores the main task's calculation number, which the retry filter and
			// the running-task check query on.
			curparam.setCalNumber(timestamp.toString());
			try
			{
				taskInfo.set("params_tag", JSONUtils.toString(curparam));
			}
			catch (IOException e)
			{
				logger.error("CalculateOutPartitionTask->saveTaskAndProgress error", e);
			}
			saveTasks.add(taskInfo);

			// 保存批次任务进度信息
			DynamicObject progressInfo = BusinessDataServiceHelper.newDynamicObject("cal_progress");
			progressInfo.set("id", progressId);
			// Each progress record gets one entry per step, all starting in status D.
			int i = 1;
			for (DynamicObject row : steps)
			{
				DynamicObject entry = progressInfo.getDynamicObjectCollection("entry").addNew();
				entry.set("step", row.getLong("id"));
				entry.set("seq", i);
				entry.set("status", "D");
				i++;
			}
			progressInfo.set("taskid", curTaskId);
			saveProgresses.add(progressInfo);

			curBatch++;
			tasks.add(new Object[] { taskInfo, curparam });
			// 每满2000条保存一次，免得占用过多的内存
			if (saveTasks.size() >= SAVE_SIZE)
			{
				// With 4501 batches, saves happen after batch 2000 and 4000, and the last 501 are
				// written after the loop.
				SaveServiceHelper.save(saveTasks.toArray(new DynamicObject[0]));
				saveTasks.clear();
			}
			if (saveProgresses.size() >= SAVE_SIZE)
			{
				SaveServiceHelper.save(saveProgresses.toArray(new DynamicObject[0]));
				saveProgresses.clear();
			}
		}
		// Remaining tasks and progress records are saved here; the returned list keeps the input
		// order of paramsList.
		if (!saveTasks.isEmpty())
		{
			SaveServiceHelper.save(saveTasks.toArray(new DynamicObject[0]));
		}
		if (!saveProgresses.isEmpty())
		{
			SaveServiceHelper.save(saveProgresses.toArray(new DynamicObject[0]));
		}
		return tasks;
	}

	/**
	 * 把原始参数分解为多批次的参数。
	 *
	 * @param param
	 * @param batchmatsize
	 * @return
	 *
	 */
	private List<CalCulateOutParams> analyseAndPartitionParams(CalCulateOutParams param, int batchmatsize)
	{
		// One batch parameter set is built per material partition per entry, copying the report
		// flags, running modes and the other main-task settings.
		List<CalCulateOutParams> paramList = new ArrayList<>();
		Boolean cbxWriteRpt = param.isWriteRpt();
		Boolean cbxWriteErrRpt = param.isWriteErrRpt();
		Integer weightavg = param.getRunningModeMap().get(AccountTypeEnum.WEIGHTAVG.getValue());
		Integer spprice = param.getRunningModeMap().get(AccountTypeEnum.SPPRICE.getValue());
		Integer movedavg = param.getRunningModeMap().get(AccountTypeEnum.MOVEDAVG_INTIME.getValue());
		Integer fifo = param.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue());
		Integer fifoPeriod = param.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());

		Map<String, CalCulateOutParamEntry> entrys = param.getEntrys();
		for (CalCulateOutParamEntry entry : entrys.values())
		{
			Long costAccountId = entry.getCostAccountId();
			Long calRangeId = entry.getCalrangeId();
			Date startDate = entry.getStartDate();
			Date endDate = entry.getEndDate();
			// 实时加权/先进先出时，清空结束日期，从开始日期之后的记录都构建事件
			if (movedavg != null && movedavg > 0 || fifo != null && fifo > 0)
			{
				// For moving average in time or FIFO, the end date is dropped, so row counting
				// includes every bill booked from the start date onward.
				endDate = null;
			}
			Long periodId = entry.getPeriodId();
			Set<Object> matIds = entry.getMaterialIdSet();
			// Partitions are computed per entry, so materials of different entries never share a
			// batch.
			List<Set<Object>> partition =
					analyseAndPartitonMaterialSet(costAccountId, periodId, startDate, endDate, matIds, batchmatsize);
			// 继续处理数据范围
			QFilter filter = new QFilter("costaccount", "=", costAccountId);
			// Only ranges with status C and enabled are passed when the entry has no range id.
			filter = filter.and("status", "=", "C");
			filter = filter.and("enable", "=", Boolean.TRUE);
			DynamicObjectCollection rangeCol =
					QueryServiceHelper.query("cal_bd_calrange", "id", filter.toArray());
			DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId,
					"cal_bd_costaccount", "name,calorg,calsystem,calpolicy");

			DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
			for (Set<Object> part : partition)
			{
				Set<Object> curmatIds = part;
				CalCulateOutParams curParam = new CalCulateOutParams();
				curParam.setConcurrency(concurrency);
				curParam.setWriteRpt(cbxWriteRpt);
				curParam.setWriteErrRpt(cbxWriteErrRpt);
				curParam.setWeightavgRunningMode(weightavg);
				curParam.setSppriceRunningMode(spprice);
				curParam.setMovedavgRunningMode(movedavg);
				curParam.setFifoRunningMode(fifo);
				curParam.setFifoPeriodRunningMode(fifoPeriod);
				curParam.setIsSubTask(true);
				// 子任务不能再重新触发重工
				curParam.setInvockCostprice4Rework(false);
				// Without a range id the entry is rebuilt from the account, its ranges and the
				// current period; with one, only the account, range id and materials are passed.
				if (calRangeId == null)
				{
					curParam.addEntry(costAccount, rangeCol, curmatIds, currentPeriod);
				}
				else
				{
					curParam.addEntry(costAccountId, calRangeId, curmatIds);
				}
				// 新属性继续传递
				curParam.setQuerySchemeId(param.getQuerySchemeId());
				// 出库终结日期
				curParam.setCostatenddateenable(param.isCostatenddateenable());
				curParam.setCostatenddate(param.getCostatenddate());
				curParam.setVoucherdutweightedavgat(param.isVoucherdutweightedavgat());
				curParam.setDesigoutweightedavgat(param.isDesigoutweightedavgat());
				curParam.setCoverdesigoutcost(param.isCoverdesigoutcost());
				curParam.setBillNoFilterStr(param.getBillNoFilterStr());
				curParam.setExpdiffbal(param.getExpdiffbal());
				curParam.setCalGroupAcct(param.getCalGroupAcct());
				// getMatrix returns a primitive boolean here; every batch receives the same value
				// as the main parameters.
				boolean isMatrix = param.getMatrix();
				// 传递是否在最后更新每日结存
				curParam.setUpdateBalAtEnd(param.isUpdateBalAtEnd());
				curParam.setMatrix(isMatrix);
				paramList.add(curParam);
			}
		}
		return paramList;
	}

	/**
	 * 对物料集合分批
	 *
	 * @param costAccountId
	 * @param startDate
	 * @param endDate
	 * @param periodId
	 * @param matIds
	 * @param batchmatsize
	 * @return
	 *
	 */
	private List<Set<Object>> analyseAndPartitonMaterialSet(Long costAccountId, Long periodId,
			Date startDate, Date endDate, Set<Object> matIds, int batchmatsize)
	{

		// 1、获取需要核算的物料行数信息
		Map<Object, Integer> materialRowMap =
				getMaterialRowCountMap(costAccountId, startDate, endDate, matIds);
		// 2、获取分组物料信息
		Map<Object, Set<Object>> gMaterialIdMapSet = getGroupMaterialsMap(costAccountId, periodId);

		// 3、对物料分批
		List<Set<Object>> partitions =
				getPartitionMaterialList(batchmatsize, materialRowMap, gMaterialIdMapSet);
		// Pipeline: row count per material from cost records and adjustments, then sort groups
		// whose materials must stay together, then batching bounded by material count and row
		// volume.
		return partitions;
	}

	/**
	 * Greedy batching in map iteration order. A new batch starts when none exists, when adding the
	 * material or its group would reach batchmatsize, or when the rows would reach COUNT_ROW_SIZE.
	 * With batchmatsize 3, m1 (10 rows) opens batch {m1}; group {m2,m3} then gives 1 + 2 = 3 ≥ 3,
	 * so it opens {m2,m3} with 25 rows. An empty row map gives no batches.
	 */
	private List<Set<Object>> getPartitionMaterialList(int batchmatsize,
			Map<Object, Integer> materialRowMap, Map<Object, Set<Object>> gMaterialIdMapSet)
	{
		// Members of a group already placed are skipped, so each group is added once, on its first
		// member met.
		Set<Object> hasGroupMaterials = new HashSet<>(16);
		List<Set<Object>> partitions = new ArrayList<>();
		Set<Object> materialIds = null;
		int sumCount = 0;
		for (Map.Entry<Object, Integer> materialRowCount : materialRowMap.entrySet())
		{
			Object materialId = materialRowCount.getKey();
			// Group members not in materialRowMap count 0 rows but are still added to the batch
			// with their group.
			if (hasGroupMaterials.contains(materialId))
			{
				continue;
			}
			Set<Object> gMaterialIds = gMaterialIdMapSet.get(materialId);
			int curMatSize = 1;
			int curRowCount = materialRowCount.getValue();
			// A group is weighed as a whole: its size in materials and the sum of its members' row
			// counts.
			if (gMaterialIds != null)
			{
				curMatSize = gMaterialIds.size();
				curRowCount = 0;
				for (Object gMaterialId : gMaterialIds)
				{
					Integer count = materialRowMap.get(gMaterialId);
					count = count == null ? 0 : count;
					curRowCount += count;
				}
				hasGroupMaterials.addAll(gMaterialIds);
			}

			// The first item of a new batch is always added, so a single group larger than
			// batchmatsize or COUNT_ROW_SIZE becomes one oversized batch.
			if (materialIds == null || materialIds.size() + curMatSize >= batchmatsize
					|| curRowCount + sumCount >= COUNT_ROW_SIZE)
			{
				logger.info("-----出库核算分批：共"
						+ (materialIds == null ? "0" : materialIds.size()) + "个物料，" + "共"
						+ sumCount + "行数据");
				// sumCount is reset with each new batch, so the row limit is per batch.
				materialIds = new HashSet<>(batchmatsize);
				partitions.add(materialIds);
				sumCount = 0;
			}
			if (gMaterialIds == null)
			{
				materialIds.add(materialId);
			}
			else
			{
				materialIds.addAll(gMaterialIds);
			}
			// After a new batch the sum equals the rows of the item just added.
			sumCount += curRowCount;
		}
		return partitions;
	}

	/**
	 * Builds a map from each material to the full set of materials it must share a batch with,
	 * from the stored sort result of the account; periodId is not used in the query.
	 */
	private Map<Object, Set<Object>> getGroupMaterialsMap(Long costAccountId, Long periodId)
	{
		// Only groups numbered above 0 are read, and the first groupBy removes duplicate group and
		// material pairs.
		QFilter sortResultFilter = new QFilter("groupno", ">", 0);
		sortResultFilter.and("costaccount", "=", costAccountId);
		Map<Long, Set<Object>> groupMaterialSet = new HashMap<>(16);
		try (DataSet dataSet =
				QueryServiceHelper.queryDataSet(getClass().getName(), "cal_sortresult",
						"groupno,material", sortResultFilter.toArray(), null)
						.groupBy(new String[] { "groupno", "material" }).finish())
		{
			// Keeps group numbers with more than one material, then joins back to the distinct
			// pairs to list those groups' members; single-material groups never enter
			// groupMaterialSet.
			DataSet dataSet1 = dataSet.copy().groupBy(new String[] { "groupno" }).count("material")
					.finish().where("material > 1").join(dataSet, JoinType.INNER).on("groupno", "groupno")
					.select(new String[] { "groupno" }, new String[] { "material" }).finish();
			for (Row row : dataSet1)
			{
				Long groupno = row.getLong("groupno");
				Object materialId = row.get("material");
				Set<Object> materialSet =
						groupMaterialSet.computeIfAbsent(groupno, k -> new HashSet<>(16));
				materialSet.add(materialId);
			}
		}
		// 合并存在相同物料的分组
		for (Map.Entry<Long, Set<Object>> srcEntry : groupMaterialSet.entrySet())
		{
			for (Map.Entry<Long, Set<Object>> destEntry : groupMaterialSet.entrySet())
			{
				// Groups that share a material get the same union set. For group 1 {a,b} and group
				// 2 {b,c}, both entries become {a,b,c}; later comparisons see the merged set.
				if (srcEntry.getKey().equals(destEntry.getKey()))
				{
					continue;
				}
				// The intersection is computed on a copy, and that copy becomes the union assigned
				// to both entries, so no stored set is changed in place.
				Set<Object> srcValues = new HashSet<>(srcEntry.getValue());
				srcValues.retainAll(destEntry.getValue());
				if (!srcValues.isEmpty())
				{
					srcValues.addAll(srcEntry.getValue());
					srcValues.addAll(destEntry.getValue());
					srcEntry.setValue(srcValues);
					destEntry.setValue(srcValues);
				}
			}
		}
		// Each member maps to its group's set, and members of merged groups map to the shared
		// union set.
		Map<Object, Set<Object>> gMaterialIdMapSet = new HashMap<>(16);
		for (Set<Object> materialIds : groupMaterialSet.values())
		{
			// Sets of one material impose no constraint and are not mapped.
			if (materialIds.size() <= 1)
			{
				continue;
			}
			for (Object materialId : materialIds)
			{
				gMaterialIdMapSet.put(materialId, materialIds);
			}
		}
		return gMaterialIdMapSet;
	}

	/**
	 * Counts rows per material in cost records and cost adjustments of the account, for bills in
	 * status C booked in the date range; the result weighs materials in batching.
	 */
	private Map<Object, Integer> getMaterialRowCountMap(Long costAccountId, Date startDate, Date endDate,
			Set<Object> matIds)
	{
		// The same bill filter is applied to both entities; with a null end date there is no upper
		// bookdate bound.
		QFilter billFilter = new QFilter("costaccount", "=", costAccountId);
		billFilter.and("billstatus", "=", "C");
		billFilter.and("bookdate", ">=", startDate);
		// 实时加权/先进先出时结束日期为空，不限制结束日期
		if (endDate != null)
		{
			billFilter.and("bookdate", "<=", endDate);
		}
		QFilter costRecordFilter = null;
		QFilter costAdjustFilter = null;
		// 物料数量小于参数值时在数据库过滤
		int batchMatSize = CalDbParamServiceHelper.getInteger("query_cstrcrd_by_matsize");
		// With the parameter at 500, a set of 100 materials is filtered in the query with "in"; a
		// set of 500 or more is read in full and filtered in memory below. A null or empty set
		// counts every material of the account.
		if (matIds != null && !matIds.isEmpty() && matIds.size() < batchMatSize)
		{
			costRecordFilter = new QFilter("entry.material", "in", matIds).and(billFilter);
			costAdjustFilter = new QFilter("entryentity.material", "in", matIds).and(billFilter);
		}
		else
		{
			costRecordFilter = billFilter;
			costAdjustFilter = billFilter;
		}

		Map<Object, Integer> materialRowMap = new HashMap<>(16);
		// The adjustment rows are united with the cost-record rows before grouping, so a material
		// with 3 record rows and 1 adjustment row gets 4.
		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet(getClass().getName(), "cal_costrecord_subentity",
						"costaccount,entry.material as material", costRecordFilter.toArray(), null)
				.union(QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjust_subentity",
						"costaccount,entryentity.material as material", costAdjustFilter.toArray(), null)))
		{
			DataSet ds = dataSet.groupBy(new String[] { "material" }).count("count").finish();
			for (Row row : ds)
			{
				// 物料数量大于等于参数值时需要在内存中做过滤
				if (matIds != null && !matIds.isEmpty() && matIds.size() >= batchMatSize
						&& !matIds.contains(row.get("material")))
				{
					// Applies the in-memory material filter only when the query was unfiltered,
					// that is, for sets at or above the parameter size.
					continue;
				}
				Object materialId = row.get("material");
				int count = row.getInteger("count");
				materialRowMap.put(materialId, count);
			}
		}
		return materialRowMap;
	}

	/**
	 * <发送作业调用出库检查>
	 *
	 * @param originParam
	 * @param timestamp
	 * @param mainTaskId
	 * @param checkTaskType
	 */
	private void sendDataCheckJob(CalCulateOutParams originParam, String timestamp, Long mainTaskId,
			String checkTaskType)
	{
		// Schedules the check task class as a separate job with the main params as JSON, the main
		// task id and the check type; the job runs asynchronously, and getCheckStatus later waits
		// for its result.
		Map<String, Object> jobParams = new HashMap<>();
		try
		{
			jobParams.put("params", JSONUtils.toString(originParam));
			jobParams.put("maintaskid", mainTaskId);
			// 检查任务类型
			jobParams.put("checktasktype", checkTaskType);
		}
		catch (IOException e)
		{
			// A serialisation failure aborts the run, while buildMainTask only logs the same kind
			// of failure.
			throw new KDBizException(e.getMessage());
		}
		JobInfo job = new JobInfo();
		String OpName = ResManager.loadKDString("出库核算主任务“%1$s”调用出库核算（前）检查，操作人“%2$s”。","CalculateOutCostPlugin_23","fi-calx-algox");
		OpName = String.format(OpName, timestamp, RequestContext.get().getUserName());

		// 自定义作业信息
		job.setName(OpName);
		// 指定调度任务定义
		job.setTaskDefineId("2TEFJ=VTERCM");
		// 指定自定义作业类型
		job.setJobType(CalculateParamHelper.getJobType());
		// The job runs as the current user and language, so the check sees the same data and
		// messages as the starting user.
		job.setParams(jobParams);
		// 指定所属应用 id
		job.setAppId("calx");
		// 指定自定义作业执行的作业类
		job.setTaskClassname(
				"kd.fi.calx.formplugin.calculate.out.CalculateOutDataCheckTask");
		// 指定自定义作业执行时的用户
		job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
		// 指定自定义作业执行时的语言
		job.setRunByLang(Lang.get());

		// 分发作业
		JobClient.dispatch(job);
	}

	/**
	 * 构建出库核算主任务（创建状态）
	 *
	 * @return
	 */
	private DynamicObject buildMainTask(Long timestamp, CalCulateOutParams originParam)
	{
		// Builds the main task record without saving it; execute saves it on a first run only.
		DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
		String subJobName = ResManager.loadKDString("出库核算主任务", "CalculateOutCostPlugin_26", "fi-calx-algox");
		// A fresh id is generated on each call, so every run builds a new main task object.
		long mainTaskId = DB.genLongIds("cal_task", 1)[0];
		taskInfo.set("id", mainTaskId);
		taskInfo.set("calnumber", timestamp);
		taskInfo.set("name", subJobName);
		taskInfo.set("creator_id", RequestContext.get().getUserId());
		// G is the created state; execute moves it to B after dispatch, or to D when the check
		// fails.
		taskInfo.set("status", "G");
		taskInfo.set("tasktype", "A");
		taskInfo.set("starttime", TimeServiceHelper.now());
		taskInfo.set("ismaintask", "1");
		taskInfo.set("queryscheme", originParam.getQuerySchemeId());
		try
		{
			// A serialisation error is only logged, leaving params_tag unset on the stored main
			// task.
			taskInfo.set("params_tag", JSONUtils.toString(originParam));
		}
		catch (IOException e)
		{
			logger.error("CalculateOutPartitionTask->buildMainTask error", e);
		}
		return taskInfo;
	}

	/**
	 * 获取出库核算检查项的结果
	 *
	 * @param checkTaskId
	 * @param mainTaskId
	 * @return
	 */
	private String getCheckStatus(Long checkTaskId, Long mainTaskId)
	{
		// "A" stays the result when all found entries have a status other than B or C.
		String checkStatus = "A";
		// Only result records in status B are waited for, matched on this main task and check
		// task.
		QFilter q = new QFilter("checkplan", "=", mainTaskId);
		q.and("checktask", "=", checkTaskId);
		q.and("status", "=", "B");
		// 检查结果生成存在延迟，循环等待直到查到结果
		while (true)
		{
			try (DataSet checkResultDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
					"cal_datacheck_result", "id,entryentity.entrystatus", q.toArray(),
					null))
			{
				// When no record exists yet the loop sleeps 30 seconds and queries again, with no
				// limit on attempts.
				if (checkResultDataSet.isEmpty())
				{
					// 休眠30s再尝试获取结果
					try
					{
						// An interrupt during the sleep is logged and the loop queries again.
						Thread.sleep(1000 * 30);
					}
					catch (InterruptedException e)
					{
						logger.error("等待出库核算检查项时出现异常", e);
					}
				}
				else
				{
					// Any entry in status B or C marks the check as failed; the first such entry
					// ends the scan.
					for (Row row : checkResultDataSet)
					{
						String result = row.getString("entryentity.entrystatus");
						if ("B".equals(result)
								|| "C".equals(result))
						{
							checkStatus = "B";
							break;
						}
					}
					// Leaves the polling loop once any record was found, whether or not an entry
					// failed.
					break;
				}
			}
		}
		return checkStatus;
	}

	/**
	 * <使用取数文件>
	 *
	 * @param param
	 * @return
	 *
	 */
	private List<CalCulateOutParams> analyseAndPartitionParamsByDataFile(CalCulateOutParams param)
	{
		// One batch per data file record of the account and period, reading material ids from the
		// stored extra file info instead of counting rows.
		List<CalCulateOutParams> paramList = new ArrayList<>();
		Boolean cbxWriteRpt = param.isWriteRpt();
		Boolean cbxWriteErrRpt = param.isWriteErrRpt();
		Integer weightavg = param.getRunningModeMap().get(AccountTypeEnum.WEIGHTAVG.getValue());
		Integer spprice = param.getRunningModeMap().get(AccountTypeEnum.SPPRICE.getValue());
		Integer movedavg = param.getRunningModeMap().get(AccountTypeEnum.MOVEDAVG_INTIME.getValue());
		Integer fifo = param.getRunningModeMap().get(AccountTypeEnum.FIFO.getValue());
		Integer fifoPeriod = param.getRunningModeMap().get(AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
		Map<String, CalCulateOutParamEntry> entrys = param.getEntrys();
		Set<Long> dealedCostAccountIds = new HashSet<>(16);
		for (CalCulateOutParamEntry entry : entrys.values())
		{
			Long costAccountId = entry.getCostAccountId();
			Long calRangeId = entry.getCalrangeId();
			// Entries sharing a cost account are handled once, since the data file query depends
			// only on account, period and calculation number.
			if (!dealedCostAccountIds.add(costAccountId))
			{
				// 账簿数据已处理
				continue;
			}
			Long periodId = entry.getPeriodId();
			// Loads the data file records generated for this calculation number by genDataFile or
			// an earlier run with the same number.
			DynamicObject[] dataFileInfos =
					analyseAndPartitonMaterialSetByDataFile(costAccountId, periodId);
			// 继续处理数据范围
			QFilter filter = new QFilter("costaccount", "=", costAccountId);
			filter = filter.and("status", "=", "C");
			filter = filter.and("enable", "=", Boolean.TRUE);
			DynamicObjectCollection rangeCol =
					QueryServiceHelper.query("cal_bd_calrange", "id", filter.toArray());
			DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId,
					"cal_bd_costaccount", "name,calorg,calsystem,calpolicy");
			DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
			// The configured server path is the common prefix of every output path below.
			String serverFilePath = CalDbParamServiceHelper
					.getString(CalDbParamConstant.CAL_SERVER_FILE_PATH, null);
			FileService service = FileServiceFactory.getAttachmentFileService();
			Set<Long> deleteEntryIds = new HashSet<>(16);
			for (DynamicObject dataFileInfo : dataFileInfos)
			{
				DynamicObjectCollection tempEntrys = dataFileInfo.getDynamicObjectCollection("entry");
				String exfileinfoStr = null;
				// When several entries carry extra file info, the last non-blank one in entry
				// order is used.
				for (DynamicObject entryInfo : tempEntrys)
				{
					String exfileinfoStrTmp = entryInfo.getString("exfileinfo_tag");
					if (!StringUtils.isBlank(exfileinfoStrTmp))
					{
						exfileinfoStr = exfileinfoStrTmp;
					}
					String removeStr = entryInfo.getString("remotepath");
					// 自动处理之前生成的out文件
					if (!StringUtils.isBlank(removeStr) && removeStr.contains("out"))
					{
						// Output files left by an earlier run are deleted from the attachment
						// service, and their entry ids are collected for deletion from the table.
						service.delete(removeStr);
						deleteEntryIds.add(entryInfo.getLong("id"));
					}
				}
				// exfileinfoStr为空说明没有合适的物料，不用生成out文件
				if (exfileinfoStr != null)
				{
					// The deserialised info supplies the batch's material ids; records without any
					// info produce no batch.
					DataFileExInfo exfileinfo = (DataFileExInfo)SerializationUtils
							.fromJsonString(exfileinfoStr, DataFileExInfo.class);
					Set<Object> curmatIds = exfileinfo.getMaterialids();
					CalCulateOutParams curParam = new CalCulateOutParams();
					curParam.setConcurrency(concurrency);
					curParam.setWriteRpt(cbxWriteRpt);
					curParam.setWriteErrRpt(cbxWriteErrRpt);
					curParam.setWeightavgRunningMode(weightavg);
					curParam.setSppriceRunningMode(spprice);
					curParam.setMovedavgRunningMode(movedavg);
					curParam.setFifoRunningMode(fifo);
					curParam.setFifoPeriodRunningMode(fifoPeriod);
					curParam.setIsSubTask(true);
					// 子任务不能再重新触发重工
					curParam.setInvockCostprice4Rework(false);
					if (calRangeId == null)
					{
						curParam.addEntry(costAccount, rangeCol, curmatIds, currentPeriod);
					}
					else
					{
						curParam.addEntry(costAccountId, calRangeId, curmatIds);
					}
					// 新属性继续传递
					curParam.setQuerySchemeId(param.getQuerySchemeId());
					// 出库终结日期
					curParam.setCostatenddateenable(param.isCostatenddateenable());
					curParam.setCostatenddate(param.getCostatenddate());
					curParam.setVoucherdutweightedavgat(param.isVoucherdutweightedavgat());
					curParam.setDesigoutweightedavgat(param.isDesigoutweightedavgat());
					curParam.setCoverdesigoutcost(param.isCoverdesigoutcost());
					curParam.setBillNoFilterStr(param.getBillNoFilterStr());
					curParam.setExpdiffbal(param.getExpdiffbal());
					curParam.setCalGroupAcct(param.getCalGroupAcct());
					boolean isMatrix = param.getMatrix();
					// 传递是否在最后更新每日结存
					curParam.setUpdateBalAtEnd(param.isUpdateBalAtEnd());
					curParam.setMatrix(isMatrix);
					// 添加文件生成的参数
					curParam.setDataFileId(dataFileInfo.getLong("id"));
					for (DynamicObject tempEntry : tempEntrys)
					{
						// Entries with any other file type are ignored here.
						if ("A".equals(tempEntry.getString("filetype")))
						{
							curParam.setCostRcrdRepath(tempEntry.getString("remotepath"));
							curParam.setCostRcrdLocpath(tempEntry.getString("localpath"));
						}
						else if ("B".equals(tempEntry.getString("filetype")))
						{
							curParam.setBalRepath(tempEntry.getString("remotepath"));
							curParam.setBalLocpath(tempEntry.getString("localpath"));
						}
						else if ("C".equals(tempEntry.getString("filetype")))
						{
							curParam.setCostSubRcrdRepath(tempEntry.getString("remotepath"));
							curParam.setCostSubRcrdLocpath(tempEntry.getString("localpath"));
						}
					}
					// 写出文件路径
					//成本表
					String writeCostRcrdRepath = serverFilePath + "out/costrecord/" + timestampStr + "/"
							+ costAccountId + "/";
					//成本表本地路径
					String writeCostRcrdLocpath = serverFilePath + "out/costrecord/" + timestampStr + "/"
							+ costAccountId + "/";
					// Output paths follow serverFilePath + "out/<kind>/" + calculation number +
					// "/" + account id + "/"; with "/data/", "123" and account 9 this gives
					// "/data/out/costrecord/123/9/". Remote and local paths are the same string.
					curParam.setWriteCostRcrdRepath(writeCostRcrdRepath);
					curParam.setWriteCostRcrdLocpath(writeCostRcrdLocpath);

					//成本调整成本表
					String writeCostRcrdERepath = serverFilePath + "out/costrecorde/" + timestampStr + "/"
							+ costAccountId + "/";
					String writeCostRcrdELocpath = serverFilePath + "out/costrecorde/" + timestampStr + "/"
							+ costAccountId + "/";
					curParam.setWriteCostRcrdERepath(writeCostRcrdERepath);
					curParam.setWriteCostRcrdELocpath(writeCostRcrdELocpath);

					//组件成本表-出库
					String writeCostRcrdDRepath = serverFilePath + "out/costrecordd/" + timestampStr + "/"
							+ costAccountId + "/";
					String writeCostRcrdDLocpath = serverFilePath + "out/costrecordd/" + timestampStr + "/"
							+ costAccountId + "/";
					curParam.setWriteCostRcrdDRepath(writeCostRcrdDRepath);
					curParam.setWriteCostRcrdDLocpath(writeCostRcrdDLocpath);

					//核算日志
					String writeCalcRptHRepath = serverFilePath + "out/calcrpt/" + timestampStr + "/"
							+ costAccountId + "/";
					String writeCalcRptHLocpath = serverFilePath + "out/calcrpt/" + timestampStr + "/"
							+ costAccountId + "/";
					curParam.setWriteCalcRptHRepath(writeCalcRptHRepath);
					curParam.setWriteCalcRptHLocpath(writeCalcRptHLocpath);

					//核算日志-异常物料表
					String writeCalcRptERepath = serverFilePath + "out/calcrpte/" + timestampStr + "/"
							+ costAccountId + "/";
					String writeCalcRptELocpath = serverFilePath + "out/calcrpte/" + timestampStr + "/"
							+ costAccountId + "/";
					curParam.setWriteCalcRptERepath(writeCalcRptERepath);
					curParam.setWriteCalcRptELocpath(writeCalcRptELocpath);
					paramList.add(curParam);
				}
			}
			// The removed output entries are deleted with one statement per cost account on the
			// "cal" route; the ids are numeric, joined with commas.
			if (!deleteEntryIds.isEmpty())
			{
				String deleteSql = "delete from t_cal_datafileinfoentry where FEntryID in ("
						+ kd.bos.dataentity.utils.StringUtils.join(deleteEntryIds.toArray(), ",") + ")";
				DB.execute(new DBRoute("cal"), deleteSql);
			}
		}
		return paramList;
	}

	/**
	 * The query matches account, period and the current calculation number, so it depends on
	 * timestampStr being set by execute.
	 */
	private DynamicObject[] analyseAndPartitonMaterialSetByDataFile(Long costAccountId, Long periodId)
	{
		// 查询本次任务的取数文件
		QFilter filter = new QFilter("costaccount.id", "=", costAccountId);
		filter.and("period.id", "=", periodId);
		filter.and("tasknumber", "=", timestampStr);
		DynamicObject[] fileinfos = BusinessDataServiceHelper.load("calx_datafile",
				"id,entry.filetype,entry.remotepath,entry.exfileinfo_tag,entry.localpath",
				filter.toArray());
		return fileinfos;
	}
}
