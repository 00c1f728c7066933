/*
 * Runs cost-difference allocation for the cost-account entries held in a DiffAllocParamter, along
 * with several follow-up adjustment passes. alloc locks the accounts and calls doAllocNew for each
 * entry. doAllocNew clears or prepares earlier results, repairs standard cost and then calls
 * doAlloc. doAlloc computes difference rates, runs an AlgoX job chain of reduce functions that
 * turns outbound bills, group weights and tail differences into difference bills, runs optional
 * tail, final and negative-price passes, and updates balances. dealAdjustDiff, standCostDiffAdjust
 * and negativeUnitPriceAdjustForLastLayer are separate entry points. All of these read and change
 * state on the shared parameter objects, such as dims, material sets and collected bill ids.
 */
package kd.fi.calx.algox.diff;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.function.DealAllocOutTailDiffFunction;
import kd.fi.calx.algox.diff.function.DealCostDomainByOthBillFunction;
import kd.fi.calx.algox.diff.function.DealCostDomainFunction;
import kd.fi.calx.algox.diff.function.DealFinalStdBillCreateFunction;
import kd.fi.calx.algox.diff.function.DealGenDiffAllocRptFunction;
import kd.fi.calx.algox.diff.function.DealGenDiffBillFunction;
import kd.fi.calx.algox.diff.function.DealGroupTailDiffFunction;
import kd.fi.calx.algox.diff.function.DealGroupWeightFunction;
import kd.fi.calx.algox.diff.function.DealInBillToRowFunction;
import kd.fi.calx.algox.diff.function.DealStdBillCreateFunction;
import kd.fi.calx.algox.diff.function.DealTotalTailDiffFunction;
import kd.fi.calx.algox.diff.function.DiffAllocDebugFunction;
import kd.fi.calx.algox.diff.function.FilterByAllocDimValsFunction;
import kd.fi.calx.algox.diff.function.FilterByAllocDimValsFunctionNew;
import kd.fi.calx.algox.diff.function.LastLayerActCostNegAdjustFunction;
import kd.fi.calx.algox.diff.function.LastLayerStdCostNegAdjustFunction;
import kd.fi.calx.algox.diff.function.TestFunction;
import kd.fi.calx.algox.diff.function.UpdateTotalTailDiffFunction;
import kd.fi.calx.algox.diff.helper.AllocRecordHelper;
import kd.fi.calx.algox.diff.helper.BalCheckHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.diff.helper.NewUnDiffAllocStdBillHelper;
import kd.fi.calx.algox.diff.model.DealGenDiffParamService;
import kd.fi.calx.algox.function.CompleteSubElementsXFunction;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalLogHelper;
import kd.fi.calx.algox.helper.CostAccountGroupRecordHelper;
import kd.fi.calx.algox.helper.CostElementHelper;
import kd.fi.calx.algox.helper.DiffSubelementsHelper;
import kd.fi.calx.algox.helper.NegativeUnitPriceProcess;
import kd.fi.calx.algox.helper.ParamsHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.helper.WhiteListHelper;
import kd.fi.calx.algox.util.ArrayUtils;

/**
 * Holds no state of its own apart from the static logger. All per-run state travels in
 * DiffAllocParamter and DiffAllocParamterEntry, and several methods here change those objects in
 * place, so call order matters: for example, doAlloc reads the equation dims, cross-month ids and
 * bill id lists that alloc and doAllocNew store on the parameter.
 */
public class DiffAllocServiceNew {

	private static final Log logger = LogFactory.getLog(DiffAllocServiceNew.class);

	/**
	 * Prefix for distributed lock names. The cost account id is appended, giving one lock per
	 * account; for example, account 123 gives "settleaccount_cal123". Any code that builds the
	 * same name for the same account competes for the same lock.
	 */
	private static final String DLOCK_KEY = "settleaccount_cal";

	/**
	 * Entry point for a whole batch. It takes per-account locks when required, then runs
	 * doAllocNew for each entry in map order. It writes record status "B" on success or "C" on
	 * failure through AllocRecordHelper and rethrows every exception. The finally block releases
	 * every lock object that was created.
	 */
	public void alloc(DiffAllocParamter param) {
	    // Each lock is added to this list before tryLock is called, so the finally block closes
	    // every lock object that was created, including one whose tryLock returned false.
	    List<DLock> lockList = new ArrayList<>(param.getEntityEntry().size());
	    // The balance model is read once and stored on the parameter. Later steps branch on it:
	    // the choice of result-deletion method in doAllocNew, and the balance update that ends
	    // doAlloc.
	    boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
        param.setNewBalance(isNewBalance);
		try {
	        // Locks are skipped only when the run is both parallel and split by cost system. For
	        // example, parallel=true with allocByCostSys=false still takes locks.
	        if (!param.isParallel() || !param.isAllocByCostSys()) { //非并行化或非按成本体系分摊时进行加锁
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":param.isParallel():" + param.isParallel() + ";param.isAllocByCostSys():" + param.isAllocByCostSys());
	            for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
                    DLock lock = DLock.create(DLOCK_KEY + entityEntry.getValue().getCostAccountId());
                    lockList.add(lock);
                    // tryLock does not wait. The first account that is already locked raises a
                    // KDBizException naming that account, so later accounts are not tried, and the
                    // catch block below records status "C".
                    if (!lock.tryLock()) {
                        String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”下存在正在运行中的差异分摊任务，请稍后再试。",
                                "DiffAllocService_3", "fi-calx-algox", new Object[0]), entityEntry.getValue().getCostAccountName());
                        throw new KDBizException(msg);
                    }
                }
	        }
			// Entries with a null value are logged and skipped. Every other entry is allocated in
			// turn, one after another.
			for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
                if(entityEntry.getValue()==null) {
                    logger.info("task's-currBatch:" + param.getBatchInfo() + ":param.entityEentry.isEmpty");
                    continue;
                }
                // Equation dims are read for the entry's calculation org and written onto the
                // shared parameter. Each entry therefore overwrites the previous entry's value
                // before its own doAllocNew runs, and doAlloc and repairStdCost read this value.
                param.setEquationSetDims(CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS, entityEntry.getValue().getCalOrgId().toString()));
				doAllocNew(param, entityEntry.getValue());
			}
            // Success status "B" is written only for runs not split by cost system, and only when
            // no failure has already been recorded for this parameter.
            if(!param.isAllocByCostSys() && !AllocRecordHelper.isFail(param)) AllocRecordHelper.updateAllocRecord(param, "B");
		} catch (KDBizException e) {
			logger.error("差异分摊出现业务异常", e);
			AllocRecordHelper.updateAllocRecord(param, "C");
			AllocRecordHelper.addAllocRecordEntry(param, e.getMessage());
			throw e;
		} catch (Throwable e) {
			logger.error("差异分摊出现未知异常", e);
			if(!param.isAllocByCostSys() && !AllocRecordHelper.isFail(param)){
                String logError = ResManager.loadKDString("差异分摊后台任务出现异常。", "DiffAllocService_6", "fi-calx-algox", new Object[0]);
                logger.error(logError, e);
                AllocRecordHelper.updateAllocRecord(param, "C");
                String error = ResManager.loadKDString("出现未知错误，请联系管理员。", "DiffAllocService_7", "fi-calx-algox", new Object[0]);
                AllocRecordHelper.addAllocRecordEntry(param, error);
            }
			throw e;
		} finally {
		    //解锁
		    for (DLock lock : lockList) {
		        if (lock != null) {
		            lock.close();
		        }
		    }
		}
	}

    /**
     * Prepares one entry and then allocates it. The order is: balance check, removal of earlier
     * results or creation of cross-month group bills, standard-cost repair, non-wizard cost
     * adjustments, and finally doAlloc. The repair and adjustment steps run only after earlier
     * allocation output has been cleared.
     */
    public void doAllocNew(DiffAllocParamter param, DiffAllocParamterEntry paramEntry) {
        // Missing or empty allocation-dim key columns end the entry early only when allocating by
        // cost system. In the other mode, processing continues with the empty key set.
        if (paramEntry.getAllocDimKeyCols()==null || paramEntry.getAllocDimKeyCols().isEmpty()) {
            if(param.isAllocByCostSys()){
                logger.info(param.getBatchInfo() + ":paramEntry.getAllocDimKeyCols():" + paramEntry.getAllocDimKeyCols() + ",paramEntry.getAllocDimKeyCols().isEmpty():" + (paramEntry.getAllocDimKeyCols() == null || paramEntry.getAllocDimKeyCols().isEmpty()));
                return;
            }
        }

		//如果存在计算总量不为0的记录，则必须满足计算总量与标准余额一致
		BalCheckHelper.checkCalBalAndStdBalIsSame(param, paramEntry);

		// Account ids are gathered from every entry in the parameter, not only the current one, so
		// the group-record refresh below covers all accounts in the batch.
		Map<String, DiffAllocParamterEntry> entrys = param.getEntityEntry();
		Set<Long> costAccountIDs = new HashSet<>(entrys.size());//成本账簿id集合
        for (Map.Entry<String, DiffAllocParamterEntry> entry : entrys.entrySet()) {
            costAccountIDs.add(entry.getValue().getCostAccountId());
        }
        // Runs not split by cost system always delete earlier results. Cost-system runs delete
        // only on retry, and then build cross-month group bills whose record-entry ids feed the
        // rate calculation.
        if(!param.isAllocByCostSys()){
		    // Group records are refreshed by time and by business record only under the older
		    // group model. The newer model skips both refreshes.
		    if(!AcctGroupModelHelper.isNewGroupModel()){
        	//刷新单据分组
                CostAccountGroupRecordHelper.refreshGroupRecordByTimeWithoutSort();
                CostAccountGroupRecordHelper.refreshGroupRecordByBizRecordNoSort(costAccountIDs);
            }

            DiffAllocDataFactory dataFactory = null;
            try {
                //0.删除分摊结果数据
                DiffAllocResultInfo result = param.isNewBalance() ?
                        DiffAllocHelper.deleteAllocResultByNewBal(param, paramEntry):
                        DiffAllocHelper.deleteAllocResult(param, paramEntry, dataFactory);
                // A failed deletion stores its error text as a record entry and then throws. alloc
                // catches the exception, marks the record "C" and rethrows it, so no allocation
                // runs on top of partly deleted results.
                if (!result.isSuccess()) {
                    AllocRecordHelper.addAllocRecordEntry(param, result.getError());
                    throw new KDBizException(ResManager.loadKDString("删除上次分摊结果出错，请检查业务数据。", "DiffAllocService_8",
                            "fi-calx-algox", new Object[0]));
                }
            } finally {
                if (dataFactory != null) {
                    dataFactory.closeBizGroup();
                }
            }
        } else {
            // A retried task removes the output left by its earlier attempt through the
            // new-balance deletion path before building new group bills.
            if(param.isRetry()) {
                // 若是重试任务，则需要清除上次分摊结果
                DiffAllocResultInfo result = DiffAllocHelper.deleteAllocResultByNewBal(param, paramEntry);
                if (!result.isSuccess()) {
                    AllocRecordHelper.addAllocRecordEntry(param, result.getError());
                    throw new KDBizException(ResManager.loadKDString("删除上次分摊结果出错，请检查业务数据。", "DiffAllocService_8",
                            "fi-calx-algox", new Object[0]));
                }
            }

            DiffAllocDataFactory dataFactory = null;
            try {
                //生成跨期分组单据
                dataFactory = new DiffAllocDataFactory(param, paramEntry);
                Long startTime = DiffAllocHelper.writeLogBegin(logger, "deal_CrossMonth_diff_bill_begin");
                Long startTime2=System.currentTimeMillis();
                // Returns the record-entry ids of the cross-month group bills it generates. Start
                // and end are logged through both DiffAllocHelper and a plain millisecond timer.
                Set<Long> crossRecordEntryIds = dataFactory.getGenCrossMonthGroupBill();
                DiffAllocHelper.writeLogEnd(logger, "deal_CrossMonth_diff_bill_end", startTime);
                Long endTime2=System.currentTimeMillis();
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":dataFactory.getGenCrossMonthGroupBill_time:" + (endTime2-startTime2) + "ms");
                // The ids are copied into a new HashSet before being stored. doAlloc later passes
                // them to DiffRateCalcService and to the transfer-out/transfer-in lookup.
                param.setCrossRecordEntryIds(new HashSet<Long>(crossRecordEntryIds));
            } finally {
                if (dataFactory != null) {
                    dataFactory.closeBizGroup();
                }
            }
        }
		Long startTime = DiffAllocHelper.writeLogBegin(logger, param.getBatchInfo() + ":deal repairStdCost begin");
        Long startTime2=System.currentTimeMillis();
		// repairStdCost loops over every entry in the parameter, not only paramEntry, and uses the
		// equation dims currently set on the parameter.
		repairStdCost(param);
		Long endTime2=System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":repairStdCost:" + (endTime2-startTime2) + "ms");

        //删除分摊结果后，处理非差异分摊向导的成本调整
        startTime2=System.currentTimeMillis();
        // Handles cost adjustments that were not created by the allocation wizard. It runs after
        // the old results were removed and before the new allocation is computed.
        NewUnDiffAllocStdBillHelper unAllHelper =new NewUnDiffAllocStdBillHelper();
        unAllHelper.dealUnDiffAllocWizardCostAdjust(paramEntry,param);
        endTime2=System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":dealUnDiffAlloc:" + (endTime2-startTime2) + "ms");

		// doAlloc overwrites the factory argument with its own instance and closes that instance
		// itself, so the factory variable here stays null and this finally block has nothing to
		// close.
		DiffAllocDataFactory dataFactory = null;
		try {
			//doAlloc
			doAlloc(param, paramEntry, dataFactory);
			return;
		} finally {
			if (dataFactory != null) {
				dataFactory.closeBizGroup();
			}
		}
	}

	/**
	 * Computes difference rates, runs the main AlgoX allocation job when any rate exists, then
	 * runs the optional tail-difference, final-adjustment and negative-unit-price passes, each
	 * gated by database parameters. Last, it collects generated bill ids and updates balances. The
	 * equation dims must already be set on the parameter, because all grouping keys are built from
	 * them.
	 */
	public void doAlloc(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, DiffAllocDataFactory dataFactory) {
		// deal_doAlloc_begin
	    Long startTime = DiffAllocHelper.writeLogBegin(logger, param.getBatchInfo() + ":deal_doAlloc_begin");
		// Only whether the parameter is null is logged. A null parameter skips all work except the
		// closing log line.
		logger.info(param.getBatchInfo() + ":doAlloc.param is null:" + (param == null));
		if (param != null) {
			//差异重算，增加材料维度
			if(param.isCircle() || param.isRework()){
			    if(param.isCircle()){
                    param.setEquationSetDims("costaccount");
                }else{
                    param.setEquationSetDims("costaccount,material");
                }
                String diffAllocDims = ParamsHelper.getAppParam(paramEntry.getCalOrgId(),"diffalloccols").toString();
				for(String allocDim: diffAllocDims.split(",")){
				    if(!param.getAllocDims().contains(allocDim)) {
				        param.setAllocDims(param.getAllocDims() + "," + allocDim);
                    }
                }
				if(!param.getAllocDims().contains("material")){
                    param.setAllocDims(param.getAllocDims() + "," + "material");
                }
			}
			//整合方程组维度和分摊维度
			String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
			// This factory supplies every input of the main job and the optional passes. It is
			// closed in the finally block at the end of the method.
			dataFactory = new DiffAllocDataFactory(param, paramEntry);
			try {

			LinearEquationsDataFactory linearEquationsDataFactory = new LinearEquationsDataFactory(param, paramEntry);
			// The rate service gets the cross-month record-entry ids stored by doAllocNew. After
			// calcRate it also exposes the period quantity and difference maps that are passed on
			// to the report parameters.
			DiffRateCalcService rateService = new DiffRateCalcService(param, paramEntry, param.getCrossRecordEntryIds());
			// 算法逻辑
			Long startTime1=System.currentTimeMillis();
			// Rates keyed by string. An empty map skips the whole AlgoX job, and an empty result
			// set with the same three-column layout is built instead.
			Map<String, BigDecimal> rateData = rateService.calcRate(param);
			Long endTime1=System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":rateService.calcRate_time:" + (endTime1-startTime1) + "ms");
			// 生成分摊报表所需数据
			DealGenDiffParamService diffParamService = new DealGenDiffParamService(
					rateService.getPeriodOutputQtyMap(),
					rateService.getPeriodFixedOutputQtyMap(), 
					rateService.getTransInQtyWithDmMap(), 
					rateService.getPeriodIntputQtyMap(), 
					rateService.getCrossPeriodOutputDiffMap(), 
					rateService.getPeriodInputDiffMap(), 
					rateService.getPeriodBeginDiffMap());

			DataSet calResultDataSet = null;
			if(!rateData.isEmpty()){
			    startTime1=System.currentTimeMillis();
				logger.info("task's-currBatch:" + param.getBatchInfo() + ":algox_task_begin:" + (endTime1-startTime1) + "ms");
				// Every DataSetX built below belongs to this session. Nothing runs until
				// session.commit, which executes the whole chain in one job.
				JobSession session = AlgoX.createSession("DiffAllocService_mainService：" + param.getBatchInfo());
				// 出库单据,分摊列对应的值
				DataSetX outBillDataSetX = session.fromInput(dataFactory.getOutBillQtyByOrmInput());
				// printDataSetX returns its input unchanged unless the debug parameter is on, so
				// these calls add no stage in normal runs.
				outBillDataSetX = printDataSetX(outBillDataSetX, "DiffAllocServiceNew.doAlloc—>outBillDataSetX");
				// 若存在子维度, 补全子维度记录
				outBillDataSetX = completeSubEles(outBillDataSetX, paramEntry, Boolean.FALSE);
				outBillDataSetX = printDataSetX(outBillDataSetX, "DiffAllocServiceNew.doAlloc.completeSubEles1—>outBillDataSetX");
				
				// 若启用调差, 去除调差的单据
				DataSetX fixDiffoutBillDataSetX = session.fromInput(dataFactory.getFixDiffOutBillEntryData());
				// The left join adds fixDiffCostRecordEntryId, which is null for bills without a
				// fixed-difference entry. The filter function receives this extra column in its
				// row meta, and the following select drops it again.
				DataSetX filtedOutBillDataSetX = outBillDataSetX.leftJoin(fixDiffoutBillDataSetX)
						.on("outbillentryid", "fixDiffCostRecordEntryId")
						.select(outBillDataSetX.getRowMeta().getFieldNames(), new String[] {"fixDiffCostRecordEntryId"});
				filtedOutBillDataSetX = printDataSetX(filtedOutBillDataSetX, "DiffAllocServiceNew.doAlloc—>filtedOutBillDataSetX");
				// 过滤本次不分摊的数据
				filtedOutBillDataSetX = filtedOutBillDataSetX.filter(new FilterByAllocDimValsFunction(filtedOutBillDataSetX.getRowMeta(), param, paramEntry, Boolean.FALSE));
				outBillDataSetX = filtedOutBillDataSetX.select(outBillDataSetX.getRowMeta().getFieldNames());
				outBillDataSetX = printDataSetX(outBillDataSetX, "DiffAllocServiceNew.doAlloc—>outBillDataSetX2");

				//调出单转入单的关联数据
				DataSetX transOut_1ToIn_1DataSetX = session.fromInput(new DataSetInput(linearEquationsDataFactory.getTransOutToIn_1(param.getCrossRecordEntryIds())));
				DataSetX outBillJoinTransDataSetX = outBillDataSetX.leftJoin(transOut_1ToIn_1DataSetX).on("costrecordentryid","in_1costrecordentryid").select(outBillDataSetX.getRowMeta().getFieldNames(),transOut_1ToIn_1DataSetX.getRowMeta().getFieldNames());
				outBillJoinTransDataSetX = printDataSetX(outBillJoinTransDataSetX, "DiffAllocServiceNew.doAlloc—>outBillJoinTransDataSetX");
				DealCostDomainByOthBillFunction dealCostDomainByOthBillFunction = new DealCostDomainByOthBillFunction(outBillJoinTransDataSetX.getRowMeta(),param,rateData, outBillDataSetX.getRowMeta());
				outBillDataSetX = outBillJoinTransDataSetX.groupBy(new String[] { "costrecordentryid"}).reduceGroup(dealCostDomainByOthBillFunction);
				outBillDataSetX = printDataSetX(outBillDataSetX, "DiffAllocServiceNew.doAlloc—>outBillDataSetX");
				// 单据分组
				DataSetX groupDataSetX = session.fromInput(dataFactory.getSrcGroupDataSet());
				// Duplicate group rows are collapsed before the split by type, so a bill that
				// appears several times joins only once.
				groupDataSetX = groupDataSetX.distinct(groupDataSetX.getRowMeta().getFieldNames());
				groupDataSetX = printDataSetX(groupDataSetX, "DiffAllocServiceNew.doAlloc—>groupDataSetX");
				// type = '0' 为源单据分组, type = '1' 为目标单据分组
				DataSetX srcGroupDataSetX = groupDataSetX.filter("type = '0'");				
				DataSetX targGroupDataSetX = groupDataSetX.filter("type = '1'");
				// 出库单据关联源单据分组
				outBillDataSetX = outBillDataSetX.leftJoin(srcGroupDataSetX).on("outbillentryid", "calRecordEntryid")
					.select(outBillDataSetX.getRowMeta().getFieldNames(), 
							new String[] {"bizgrouprecordid", "calRecordEntryid", "iscompleted", "occupiedqty"});
				outBillDataSetX = printDataSetX(outBillDataSetX, "DiffAllocServiceNew.doAlloc—>outBillDataSetX");

				
				
				// 关联上目标单据分组, 算出每个目标单据的权重
				// 目标单据分组
				DataSetX groupBillDataSetX = session.fromInput(dataFactory.getGroupBillDataSet());
				// TRUE selects the g-prefixed column names (gsubelementid, gelementid,
				// gcostaccount) used by the group bill data.
				groupBillDataSetX = completeSubEles(groupBillDataSetX, paramEntry, Boolean.TRUE);
                groupBillDataSetX = printDataSetX(groupBillDataSetX, "DiffAllocServiceNew.doAlloc.completeSubEles2—>groupBillDataSetX");
				// 目标单据关联目标分组, 取出权重
				DataSetX targBillDataSetX =  groupBillDataSetX.join(targGroupDataSetX)
						.on("gcostrecordentryid", "calRecordEntryid")
						.select(groupBillDataSetX.getRowMeta().getFieldNames(),
								new String[] {"bizgrouprecordid", "weight", "totalweight"});
				
				targBillDataSetX = printDataSetX(targBillDataSetX, "DiffAllocServiceNew.doAlloc—>targBillDataSetX");
				// 出库单据关联目标单据
				DataSetX allBillDataSetX = outBillDataSetX
                        .leftJoin(targBillDataSetX).on("bizgrouprecordid", "bizgrouprecordid")
                        .on("subelementid", "gsubelementid")
                        .select(outBillDataSetX.getRowMeta().getFieldNames(),
                                ArrayUtils.concatAll(groupBillDataSetX.getRowMeta().getFieldNames(), new String[][] {{"weight", "totalweight"}}));

				

				allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX1");
				// 按分组计算权重(出库单据)
				DealGroupWeightFunction dealGroupWeightFunction = new DealGroupWeightFunction(allBillDataSetX.getRowMeta());
				allBillDataSetX = allBillDataSetX
						.groupBy(new String[] {"costrecordentryid", "subelementid", "bizgrouprecordid"})
						.reduceGroup(dealGroupWeightFunction);

				allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX2");

                // 处理成本域
                DealCostDomainFunction dealCostDomainFunction = new DealCostDomainFunction(allBillDataSetX.getRowMeta(), param, rateData);
                allBillDataSetX = allBillDataSetX.groupBy(new String[] { "costrecordentryid" }).reduceGroup(dealCostDomainFunction);
                allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX3");

				// 计算出库差异的尾差
				DealAllocOutTailDiffFunction dealAllocOutTailDiffFunction = new DealAllocOutTailDiffFunction(
						allBillDataSetX.getRowMeta(), param, rateData);
				// With allDims "costaccount,material" the key is costaccount, material, costDomain
				// and subelementid. Every group of that key is handed to the tail function
				// together.
				String[] groupFields = (allDims + ",costDomain,subelementid").split(",");

				allBillDataSetX = allBillDataSetX.groupBy(groupFields).reduceGroup(dealAllocOutTailDiffFunction);
				allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX4");

				// 处理目标单据的差异尾差
				DealGroupTailDiffFunction dealGroupTailDiffFunction = new DealGroupTailDiffFunction(
						allBillDataSetX.getRowMeta());
				allBillDataSetX = allBillDataSetX
						.groupBy(new String[] {"costrecordentryid", "subelementid"})
						.reduceGroup(dealGroupTailDiffFunction);
				allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX5");
				// 差异单据生成
				DealGenDiffBillFunction dealGenDiffBillFunction = new DealGenDiffBillFunction(
						allBillDataSetX.getRowMeta(), param);
				ExFieldHelper exFieldHelper = new ExFieldHelper();
				// The extended-field info for the cost-record sub-entry entity is set on the
				// function before it is handed to reduceGroup.
				dealGenDiffBillFunction
						.setEntityExInfos(exFieldHelper.getEntityExInfos("cal_costrecord_subentity"));
				// Difference bills are generated one material at a time. This stage and the next
				// both group by material.
				allBillDataSetX = allBillDataSetX.groupBy(new String[] {"material"}).reduceGroup(dealGenDiffBillFunction);
				allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX6");
				// 处理入库单据
				DealInBillToRowFunction dealInBillToRowFunction = new DealInBillToRowFunction(allBillDataSetX.getRowMeta(), param, null, outBillDataSetX.getRowMeta());
				allBillDataSetX = allBillDataSetX.groupBy(new String[]{"material"}).reduceGroup(dealInBillToRowFunction);
				allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX7");

				// 需要写报表时生成差异分摊结果表
				if (param.isWriterpt()) {
					DealGenDiffAllocRptFunction dealGenDiffAllocRptFunction = new DealGenDiffAllocRptFunction(
							allBillDataSetX.getRowMeta(), param, rateData, diffParamService);
					String[] allocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims())
							.split(",");
					allBillDataSetX = allBillDataSetX.groupBy(allocDims)
							.reduceGroup(dealGenDiffAllocRptFunction);
				}
				allBillDataSetX = printDataSetX(allBillDataSetX, "DiffAllocServiceNew.doAlloc—>allBillDataSetX8");
				// The final rows are written with the three-column layout from buildOutputMeta.
				// Later loops read stdcostdiffbillids and costadjustbillids from these rows.
				DataSetOutput resultSet = new DataSetOutput(buildOutputMeta());
				String resultId = resultSet.getId();
				allBillDataSetX.output(resultSet);
				// Runs the whole chain with a two-hour wait limit. The results are then read back
				// through the output id.
				session.commit(2, TimeUnit.HOURS);
				calResultDataSet = session.readDataSet(resultId);
                endTime1=System.currentTimeMillis();
				logger.info("task's-currBatch:" + param.getBatchInfo() + ":algox_task_time:" + (endTime1-startTime1) + "ms");
			} else {
				// Empty data set with the same layout, so the id-collection loops later simply
				// find no rows.
				Algo algo = Algo.create("");
				calResultDataSet = algo.createDataSet(new ArrayList<>(), buildOutputMeta());
			}

			//是否抛出异常结束任务
			if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_THRow_EXCEPTION)){
				throw new KDBizException("The parameter settings error resulted in the task being terminated.");
			}
			// Read once and passed to every bill-creating function and to the negative-price
			// process below.
			Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);

			// Tail-difference pass. It runs only when the org's parameter is on and the run is
			// neither circle nor rework.
			if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DEALTAILDIFF, paramEntry.getCalOrgId().toString()) && !param.isCircle() && !param.isRework()) {
                startTime1=System.currentTimeMillis();
				// Material is always made part of the dims here, even if neither dim list contains
				// it.
				String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
				if(!diffAllocDims.contains("material")){
                    diffAllocDims = diffAllocDims + ",material";
                }
				JobSession session2 = AlgoX.createSession("DiffAllocService_doTailDiff：" + param.getBatchInfo());
				// The same set is passed to each factory call and to buildStdHeadData.
				// standCostDiffAdjust relies on getBalQtyIsZero filling such a set.
				Set<Long> matIds = new HashSet<>(1000);

                //获取余额数量为0的记录
                DataSetX qtyZeroDimsDx = session2.fromInput(dataFactory.getBalQtyIsZero(paramEntry,matIds));
                // Removes zero-balance dims whose allocation-dim values are outside this run.
                qtyZeroDimsDx = qtyZeroDimsDx.filter(new FilterByAllocDimValsFunctionNew(qtyZeroDimsDx.getRowMeta(),param,paramEntry));
				DataSetX totalDiffDataSetX = session2.fromInput(dataFactory.getTotalDiffData(paramEntry,matIds));

				// An inner join on every dim keeps total-difference rows only for dims whose
				// balance quantity is zero. The select then keeps only total-difference columns.
				JoinDataSetX join = totalDiffDataSetX.join(qtyZeroDimsDx);
                for(String field : diffAllocDims.split(",")){
                    join.on(field, field);
                }
				totalDiffDataSetX = join.select(totalDiffDataSetX.getRowMeta().getFieldNames());

				DataSetX outputDiffDataSetX = session2.fromInput(dataFactory.getOutputDiffData(paramEntry,matIds));
                String groupfields = diffAllocDims + ",costelement,costsubelement";
				// The join key adds costelement and costsubelement, so outbound differences attach
				// per cost element. Because this is a left join, total rows without outbound data
				// get a null entryid.
				JoinDataSetX allDataJoinSetX = totalDiffDataSetX.leftJoin(outputDiffDataSetX);
                for(String field : groupfields.split(",")){
                    allDataJoinSetX.on(field, field);
                }
                DataSetX selectDx = allDataJoinSetX.select(totalDiffDataSetX.getRowMeta().getFieldNames(),new String[] {"bizdate",
                        // 出库单据字段
                        "invbillentryid", "entryid", "createtype", "outddiff_g", "outddiff_h", "outddiff_k", "outddiff_p", "outddiff_q",
                        "outddiff_r", "outddiff_m", "outddiff_s", "outddiff_t", "outddiff_w", "outddiff_x", "outddiff_y", "outddiff_c", "outddiff",
                        "outdiff_g", "outdiff_h", "outdiff_k", "outdiff_p", "outdiff_q", "outdiff_r", "outdiff_m", "outdiff_s", "outdiff_t", "outdiff_w",
                        "outdiff_x", "outdiff_y", "outdiff_c", "outdiff", "subentryentity", "gcostrecordentryid"});
                // Rows with outbound data go to the tail-difference spread. Rows without outbound
                // data go straight to standard-cost bill creation.
                DataSetX allDataSetX = selectDx.filter("entryid is not null");
                DataSetX noOutDataSetX = selectDx.filter("entryid is null");

                Map<String, String> billHeadData = dataFactory.buildStdHeadData(param, paramEntry, matIds);
                Date endDate = dataFactory.getEndDateByAccount(paramEntry);
                // Bill dates come from the account's end date. One reduce call handles each dim
                // combination.
                DealStdBillCreateFunction dealStdBillCreateFunction = new DealStdBillCreateFunction(noOutDataSetX.getRowMeta(),endDate, paramEntry.getPeriodId(),billHeadData,diffAllocDims,balCompress);
                noOutDataSetX = noOutDataSetX.groupBy(diffAllocDims.split(",")).reduceGroup(dealStdBillCreateFunction);

                DealTotalTailDiffFunction dealTotalTailDiffFunction = new DealTotalTailDiffFunction(allDataJoinSetX.getRowMeta(),param,allDataJoinSetX.getRowMeta());
                DataSetX dealTotalTailDiffDataX = allDataSetX.groupBy(diffAllocDims.split(",")).reduceGroup(dealTotalTailDiffFunction);

                UpdateTotalTailDiffFunction updateTotalTailDiffFunction = new UpdateTotalTailDiffFunction(dealTotalTailDiffDataX.getRowMeta(),param,dealTotalTailDiffDataX.getRowMeta());
                // The second grouping uses the "mod" column produced by the total tail-difference
                // function.
                dealTotalTailDiffDataX = dealTotalTailDiffDataX.groupBy(new String[]{"mod"}).reduceGroup(updateTotalTailDiffFunction);

				DataSetOutput resultSet1 = new DataSetOutput(buildOutputMeta());
				dealTotalTailDiffDataX.output(resultSet1);

				DataSetOutput resultSet2 = new DataSetOutput(DealStdBillCreateFunction.targetRowMeta);
				noOutDataSetX.output(resultSet2);

                // Only the standard-bill output is read back after commit. Its stdId values join
                // the parameter's bill list.
                String stdId = resultSet2.getId();
                session2.commit(60, TimeUnit.MINUTES);

                DataSet dataSet = session2.readDataSet(stdId);
                for(Row row : dataSet){
                    // These ids are added to the parameter, so the final balance update copies
                    // them in along with the main job's bills.
                    param.getStdBillIds().add(row.getLong("stdId"));
                }
                endTime1=System.currentTimeMillis();
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocService_doTailDiff:" + (endTime1-startTime1) + "ms");
            }

			// Final-adjustment pass. It uses the same inputs and joins as the tail pass, but
			// creates final standard bills only for joined rows whose balqty is zero.
			if(!param.isCircle() && !param.isRework() && CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_FINAL_ADJUSTMENT, paramEntry.getCalOrgId().toString()) ){
                //若启用“差异最终调整”,则需要处理出库后,分摊数量为0但是出库分摊结果不为0的情况
                startTime1=System.currentTimeMillis();
                String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
                if(!diffAllocDims.contains("material")){
                    diffAllocDims = diffAllocDims + ",material";
                }
                JobSession session3 = AlgoX.createSession("DiffAllocService_doFinalTailDiff：" + param.getBatchInfo());
                // A fresh set and session are used so this pass does not depend on the tail pass
                // having run.
                Set<Long> matIds = new HashSet<>(1000);
                DataSetX qtyZeroDimsDx = session3.fromInput(dataFactory.getBalQtyIsZero(paramEntry,matIds));
                qtyZeroDimsDx = qtyZeroDimsDx.filter(new FilterByAllocDimValsFunctionNew(qtyZeroDimsDx.getRowMeta(),param,paramEntry));
                DataSetX totalDiffDataSetX = session3.fromInput(dataFactory.getTotalDiffData(paramEntry,matIds));

                JoinDataSetX join = totalDiffDataSetX.join(qtyZeroDimsDx);
                for(String field : diffAllocDims.split(",")){
                    join.on(field, field);
                }
                totalDiffDataSetX = join.select(totalDiffDataSetX.getRowMeta().getFieldNames());

                DataSetX outputDiffDataSetX = session3.fromInput(dataFactory.getOutputDiffData(paramEntry,matIds));
                String groupfields = diffAllocDims + ",costelement,costsubelement";
                JoinDataSetX allDataJoinSetX = totalDiffDataSetX.leftJoin(outputDiffDataSetX);
                for(String field : groupfields.split(",")){
                    allDataJoinSetX.on(field, field);
                }
                DataSetX selectDx = allDataJoinSetX.select(totalDiffDataSetX.getRowMeta().getFieldNames(),new String[] {"bizdate",
                        // 出库单据字段
                        "invbillentryid", "entryid", "createtype", "outddiff_g", "outddiff_h", "outddiff_k", "outddiff_p", "outddiff_q",
                        "outddiff_r", "outddiff_m", "outddiff_s", "outddiff_t", "outddiff_w", "outddiff_x", "outddiff_y", "outddiff_c", "outddiff",
                        "outdiff_g", "outdiff_h", "outdiff_k", "outdiff_p", "outdiff_q", "outdiff_r", "outdiff_m", "outdiff_s", "outdiff_t", "outdiff_w",
                        "outdiff_x", "outdiff_y", "outdiff_c", "outdiff", "subentryentity", "gcostrecordentryid"});

                // Rows with a zero balance quantity go on to final bill creation. All others are
                // discarded here.
                DataSetX dataSetx = selectDx.filter("balqty == 0");

                Map<String, String> billHeadData = dataFactory.buildStdHeadData(param, paramEntry, matIds);
                Date endDate = dataFactory.getEndDateByAccount(paramEntry);
                DealFinalStdBillCreateFunction dealFinalStdBillCreateFunction = new DealFinalStdBillCreateFunction(dataSetx.getRowMeta(),endDate, paramEntry.getPeriodId(),billHeadData,diffAllocDims,balCompress);
                dataSetx = dataSetx.groupBy(diffAllocDims.split(",")).reduceGroup(dealFinalStdBillCreateFunction);

                DataSetOutput resultSet3 = new DataSetOutput(DealFinalStdBillCreateFunction.targetRowMeta);
                dataSetx.output(resultSet3);

                String stdId = resultSet3.getId();
                // Runs within sixty minutes. The created bill ids are then added to the
                // parameter's list.
                session3.commit(60, TimeUnit.MINUTES);

                DataSet dataSet = session3.readDataSet(stdId);
                for(Row row : dataSet){
                    param.getStdBillIds().add(row.getLong("stdId"));
                }
                endTime1=System.currentTimeMillis();
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocService_doFinalTailDiff:" + (endTime1-startTime1) + "ms");
            }

			// Negative-unit-price pass. It is gated per org, skipped for circle or rework, and
			// skipped when a negative calculation is already in progress. The inbound side always
			// runs. The outbound side runs only when isExeOutNegative is set. The flag is cleared
			// afterwards.
			if (!param.isCircle() && !param.isRework() && CalDbParamServiceHelper.getBoolean("isdo_negative_unit_price", paramEntry.getCalOrgId().toString()) && !param.getNegativeCalc()) {
			    startTime1=System.currentTimeMillis();
                // 租户若启用“负单价处理”,则需要处理可能出现的负单价情况
                NegativeUnitPriceProcess negativeUnitPriceProcess = new NegativeUnitPriceProcess();
                // The current key columns are copied into the negative-price key set before
                // processing, so the process works on the same dims.
                paramEntry.setNegativeAllocDimKeyCols(paramEntry.getAllocDimKeyCols());
                negativeUnitPriceProcess.negativeUnitPriceDeal(param, paramEntry, "in", balCompress);
                endTime1=System.currentTimeMillis();
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocService_doInNegativeUnitPrice:" + (endTime1-startTime1) + "ms");


                if (param.isExeOutNegative()){
                    startTime1=System.currentTimeMillis();
                    negativeUnitPriceProcess.negativeUnitPriceDeal(param, paramEntry, "out", balCompress);
                    endTime1=System.currentTimeMillis();
                    logger.info("task's-currBatch:" + param.getBatchInfo() + ":DiffAllocService_doOutNegativeUnitPrice:" + (endTime1-startTime1) + "ms");
                }
                param.setNegativeCalc(false);	
            }

            // This check reads the global parameter, without an org. When a negative calculation
            // is in progress, the result rows' bill ids are added to the parameter's lists and the
            // method returns without updating balances.
            if(CalDbParamServiceHelper.getBoolean("isdo_negative_unit_price") && param.getNegativeCalc()) {
			    for(Row row : calResultDataSet) {
                    String stdcostDiffBillIdsStr = row.getString("stdcostdiffbillids");
                    // A leading comma is removed before splitting; for example, ",101,102" gives
                    // 101 and 102. A row's adjustment ids are read only when the same row also has
                    // standard-cost difference ids.
                    if(stdcostDiffBillIdsStr != null && !stdcostDiffBillIdsStr.isEmpty()) {
                        if (stdcostDiffBillIdsStr.startsWith(",")) {
                            stdcostDiffBillIdsStr = stdcostDiffBillIdsStr.substring(1, stdcostDiffBillIdsStr.length());
                        }
                        for(String id : stdcostDiffBillIdsStr.split(",")) {
                            param.getStdBillIds().add(Long.valueOf(id));
                        }
                        String costAdjustBillIdsStr = row.getString("costadjustbillids");
                        if(costAdjustBillIdsStr != null && !costAdjustBillIdsStr.isEmpty()) {
                            if (costAdjustBillIdsStr.startsWith(",")) {
                                costAdjustBillIdsStr = costAdjustBillIdsStr.substring(1, costAdjustBillIdsStr.length());
                            }
                            for(String id : costAdjustBillIdsStr.split(",")) {
                                param.getAdjBillIds().add(Long.valueOf(id));
                            }
                        }
                    }
                }
			    return;
            }

            // New balance model only. The ids already on the parameter and those parsed from the
            // result rows are merged into sets, which removes duplicates before the batched
            // updates.
            if(param.isNewBalance()){
			    Set<Long> stdcostDiffBillIds = new HashSet<>(16);
                Set<Long> costAdjustBillIds = new HashSet<>(16);
                stdcostDiffBillIds.addAll(param.getStdBillIds());
                costAdjustBillIds.addAll(param.getAdjBillIds());
                for(Row row : calResultDataSet){
                    String stdcostDiffBillIdsStr = row.getString("stdcostdiffbillids");
                    if(stdcostDiffBillIdsStr != null && !stdcostDiffBillIdsStr.isEmpty()){
                        if (stdcostDiffBillIdsStr.startsWith(",")) {
                            stdcostDiffBillIdsStr = stdcostDiffBillIdsStr.substring(1, stdcostDiffBillIdsStr.length());
                        }
                        for(String id : stdcostDiffBillIdsStr.split(",")){
                            stdcostDiffBillIds.add(Long.valueOf(id));
                        }
                        String costAdjustBillIdsStr = row.getString("costadjustbillids");
                        if(costAdjustBillIdsStr != null && !costAdjustBillIdsStr.isEmpty()){
                        	if (costAdjustBillIdsStr.startsWith(",")) {
                                costAdjustBillIdsStr = costAdjustBillIdsStr.substring(1, costAdjustBillIdsStr.length());
                            }
                            for(String id : costAdjustBillIdsStr.split(",")){
                                costAdjustBillIds.add(Long.valueOf(id));
                            }
                        }
                    }
                }
                startTime1=System.currentTimeMillis();
                OperateOption operateOption = OperateOption.create();
                //标注为差异分摊
                operateOption.setVariableValue("createtype","W");
                // "false" writes the whitelist after each standard-bill batch. "true" requests
                // group bills after all updates. Any other value, including null, does neither.
                String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
                Integer BALUPDATE_BATCHSIZE = CalDbParamServiceHelper.getInteger(CalDbParamConstant.BALUPDATE_BATCHSIZE);
                //更新余额
                Lists.partition(Lists.newArrayList(stdcostDiffBillIds), BALUPDATE_BATCHSIZE).forEach(object -> {
                    new BalanceInvokeHelper().updateBalance("cal_stdcostdiffbill", object, "updatebal",BalanceSourceEnum.DIFF_ALLOC);
                    if("false".equals(isGroupDiffBill)){
                    	//回写单据白名单
                        WhiteListHelper.writeWhiteList("cal_stdcostdiffbill", object, "audit");
                    }

                });

                // Cost-adjustment sub-entries go through the balance update with the "audit"
                // operation, not "updatebal".
                Lists.partition(Lists.newArrayList(costAdjustBillIds), BALUPDATE_BATCHSIZE).forEach(object -> {
                    new BalanceInvokeHelper().updateBalance("cal_costadjust_subentity", object, "audit",BalanceSourceEnum.DIFF_ALLOC);
                });
                endTime1=System.currentTimeMillis();
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":updatebal_time:" + (endTime1-startTime1) + "ms");

                startTime1=System.currentTimeMillis();
                if("true".equals(isGroupDiffBill)){
                    Map<String, Set<Long>> diffBillEntryIdMap = new HashMap<>(16);
                    diffBillEntryIdMap.put("diffbillid", stdcostDiffBillIds);

                    // The remote service receives every standard-cost difference bill id of this
                    // run under the key "diffbillid".
                    DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill",
                            new Object[]{diffBillEntryIdMap});
                }
                endTime1=System.currentTimeMillis();
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":CalGroupDiffBillService_time:" + (endTime1-startTime1) + "ms");
            }
			} finally {
				// Closes the factory created at the start of this method, whichever branch or
				// early return was taken.
				dataFactory.closeBizGroup();
			}
		}
        DiffAllocHelper.writeLogEnd(logger, "deal_doAlloc_end", startTime);
	}

	/**
	 * Builds a new three-column layout on each call. The main job output, the empty fallback set
	 * and the tail-pass output all use it, and the id loops read the two string columns by name.
	 */
	private RowMeta buildOutputMeta() {
		Field[] resultFields = new Field[3];
		resultFields[0] = new Field("stdcostdiffbillids", DataType.StringType);
		resultFields[1] = new Field("costadjustbillids", DataType.StringType);
		resultFields[2] = new Field("materialid", DataType.LongType);
		RowMeta meta = new RowMeta(resultFields);
		return meta;
	}

	/***
	 * 差异分摊前修复标准成本
	 **/
	private void repairStdCost(DiffAllocParamter param){
		// Calls the remote repair service once for each entry in the parameter. Any exception is
		// logged and replaced by a KDBizException with a fixed message, so the original cause
		// appears only in the log.
		try {
			logger.info("repairStdCost_start");
			//整合方程组维度和分摊维度
			String allDims = DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
			for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
				DiffAllocParamterEntry diffAllocParamEntry = entityEntry.getValue();
				// Passes org, account, period, a null fourth argument, the entry's material set,
				// its key columns and the merged dims.
				DispatchServiceHelper.invokeBizService("fi", "cal", "RepairStandardCostService",
						"repairStandardCostCreateDiffBill",
						new Object[]{diffAllocParamEntry.getCalOrgId(), diffAllocParamEntry.getCostAccountId(),
								diffAllocParamEntry.getPeriodId(), null,
								diffAllocParamEntry.getMatIdSet(),
								diffAllocParamEntry.getAllocDimKeyCols(),
								allDims});
			}
			logger.info("repairStdCost_end");
		} catch (Exception e) {
			logger.error("repairStdCost_fail", e);
			throw new KDBizException("RepairStandardCostService.repairStandardCostCreateDiffBill_fail");
		}
	}

	/**
	 * For each entry: on retry, clears earlier results; then, if the org's rework/circle adjust
	 * switch is on, runs the final-adjustment pass, updates balances for the created bills and
	 * optionally requests group bills.
	 */
	public void dealAdjustDiff(DiffAllocParamter param) {
	    for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
            // 若是重试任务，则需要清除上次分摊结果
            if (param.isRetry()) {
                // Deletion on retry happens before the null and switch checks, so earlier results
                // are cleared even for entries whose switch is off.
                DiffAllocResultInfo result = DiffAllocHelper.deleteAllocResultByNewBal(param, entityEntry.getValue());
                if (!result.isSuccess()) {
                    AllocRecordHelper.addAllocRecordEntry(param, result.getError());
                    throw new KDBizException(ResManager.loadKDString("删除上次分摊结果出错，请检查业务数据。", "DiffAllocService_8",
                            "fi-calx-algox", new Object[0]));
                }
            }

            if (entityEntry.getValue() == null) {
                continue;
            }

            // An entry whose org has the switch off is skipped; later entries still run.
            if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_REWORK_CIRCLE_ADJUSTDIFF, entityEntry.getValue().getCalOrgId().toString())) {
                continue;
            }
            Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);

            logger.info("进入终极调差处理");
            // Equation dims are taken from this entry's org and written onto the shared parameter
            // before the dims are merged.
            param.setEquationSetDims(CalDbParamServiceHelper.getString(CalDbParamConstant.EQUATION_DIMS, entityEntry.getValue().getCalOrgId().toString()));
            DiffAllocParamterEntry paramEntry = entityEntry.getValue();
            logger.info("DiffAllocServiceNew.dealAdjustDiff material set==>{}", paramEntry.getMatIdSet());
            DiffAllocDataFactory dataFactory = new DiffAllocDataFactory(param, paramEntry);

                //分摊维度需包含物料
                String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
                if (!diffAllocDims.contains("material")) {
                    diffAllocDims = diffAllocDims + ",material";
                }

                // A fresh set per entry, so each entry's balance update and group-bill request
                // cover only its own bills.
                Set<Long> stdBillIds = new HashSet<>(16);
                JobSession session3 = AlgoX.createSession("DiffAllocService_OnlyDoTail：" + param.getBatchInfo());
                Set<Long> matIds = new HashSet<>(1000);
                DataSetX qtyZeroDimsDx = session3.fromInput(dataFactory.getBalQtyIsZero(paramEntry, matIds));
                qtyZeroDimsDx = qtyZeroDimsDx.filter(new FilterByAllocDimValsFunctionNew(qtyZeroDimsDx.getRowMeta(), param, paramEntry));
                DataSetX totalDiffDataSetX = session3.fromInput(dataFactory.getTotalDiffData(paramEntry, matIds));

                JoinDataSetX join = totalDiffDataSetX.join(qtyZeroDimsDx);
                for (String field : diffAllocDims.split(",")) {
                    join.on(field, field);
                }
                totalDiffDataSetX = join.select(totalDiffDataSetX.getRowMeta().getFieldNames());

                DataSetX outputDiffDataSetX = session3.fromInput(dataFactory.getOutputDiffData(paramEntry, matIds));
                String groupfields = diffAllocDims + ",costelement,costsubelement";
                JoinDataSetX allDataJoinSetX = totalDiffDataSetX.leftJoin(outputDiffDataSetX);
                for (String field : groupfields.split(",")) {
                    allDataJoinSetX.on(field, field);
                }
                DataSetX selectDx = allDataJoinSetX.select(totalDiffDataSetX.getRowMeta().getFieldNames(), new String[]{"bizdate",
                        // 出库单据字段
                        "invbillentryid", "entryid", "createtype", "outddiff_g", "outddiff_h", "outddiff_k", "outddiff_p", "outddiff_q",
                        "outddiff_r", "outddiff_m", "outddiff_s", "outddiff_t", "outddiff_w", "outddiff_x", "outddiff_y", "outddiff_c", "outddiff",
                        "outdiff_g", "outdiff_h", "outdiff_k", "outdiff_p", "outdiff_q", "outdiff_r", "outdiff_m", "outdiff_s", "outdiff_t", "outdiff_w",
                        "outdiff_x", "outdiff_y", "outdiff_c", "outdiff", "subentryentity", "gcostrecordentryid"});

                // Only joined rows whose balance quantity is zero produce final standard bills.
                DataSetX dataSetx = selectDx.filter("balqty == 0");

                Map<String, String> billHeadData = dataFactory.buildStdHeadData(param, paramEntry, matIds);
                Date endDate = dataFactory.getEndDateByAccount(paramEntry);
                DealFinalStdBillCreateFunction dealFinalStdBillCreateFunction = new DealFinalStdBillCreateFunction(dataSetx.getRowMeta(), endDate, paramEntry.getPeriodId(), billHeadData, diffAllocDims, balCompress);
                dataSetx = dataSetx.groupBy(diffAllocDims.split(",")).reduceGroup(dealFinalStdBillCreateFunction);

                DataSetOutput resultSet3 = new DataSetOutput(DealFinalStdBillCreateFunction.targetRowMeta);
                dataSetx.output(resultSet3);

                String stdId = resultSet3.getId();
                session3.commit(60, TimeUnit.MINUTES);

                DataSet dataSet = session3.readDataSet(stdId);
                for (Row row : dataSet) {
                    stdBillIds.add(row.getLong("stdId"));
                }
                // When no bills were created, the balance update and group-bill request for this
                // entry are skipped and the loop moves on.
                if (stdBillIds.isEmpty()) {
                    continue;
                }

                OperateOption operateOption = OperateOption.create();
                //标注为差异分摊
                operateOption.setVariableValue("createtype", "W");

                // Batches here use a fixed size of 1000 rather than the configured batch-size
                // parameter, and no whitelist is written.
                Lists.partition(Lists.newArrayList(stdBillIds), 1000).forEach(object -> {
                    new BalanceInvokeHelper().updateBalance("cal_stdcostdiffbill", object, "updatebal", BalanceSourceEnum.DIFF_ALLOC);
                });

            String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
            if("true".equals(isGroupDiffBill)){
				Map<String, Set<Long>> diffBillEntryIdMap = new HashMap<>(16);
				diffBillEntryIdMap.put("diffbillid", stdBillIds);

				DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill",
						new Object[]{diffBillEntryIdMap});
			}
        }
    }

    /**
     * Returns the input unchanged when the sub-element parameter is off or the account's policy
     * does not calculate by cost element. Otherwise it groups on every column except the element
     * and sub-element columns, and lets CompleteSubElementsXFunction emit the completed rows.
     * isGroup switches to the g-prefixed column names.
     */
    private DataSetX completeSubEles(DataSetX srcDataSetX, DiffAllocParamterEntry paramEntry, Boolean isGroup) {
        if(!DiffSubelementsHelper.isEnableDiffSubParam()) {
            return srcDataSetX;
        }

        // Filtered to one cost account id, so the map holds at most one entry.
        QFilter filter = new QFilter("id", "=", paramEntry.getCostAccountId());
        DynamicObjectCollection costAccountCol = QueryServiceHelper.query("cal_bd_costaccount",
                "id,calorg,calpolicy.calbycostelement", filter.toArray());
        Map<Long, Boolean> calByElementMap = new HashMap<>(costAccountCol.size());
        for (DynamicObject costAccount : costAccountCol) {
            calByElementMap.put(costAccount.getLong("id"), costAccount.getBoolean("calpolicy.calbycostelement"));
        }

        boolean hasCalByElement = false;
        // A single account with element-based calculation is enough to enable completion.
        for (Boolean calByEle : calByElementMap.values()) {
            if (calByEle) {
                hasCalByElement = true;
                break;
            }
        }
        if (!hasCalByElement) {
            return srcDataSetX;
        }

        RowMeta rowMeta = srcDataSetX.getRowMeta();
        List<String> defaultFieldNames = new ArrayList<>(0);
        List<String> grpFieldNames = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        List<String> subEleRelationFields = Arrays.asList("subelementid", "elementid");
        if(isGroup) {
            subEleRelationFields = Arrays.asList("gsubelementid", "gelementid");
        }
        // Removing the element columns makes each group hold all sub-element rows of one source
        // row. For example, columns [costrecordentryid, subelementid, elementid, qty] are grouped
        // on [costrecordentryid, qty].
        grpFieldNames.removeAll(subEleRelationFields);
        grpFieldNames.removeAll(defaultFieldNames);

        Map<Long, Long> subelement2elementIdMap = CostElementHelper.getCostElementBySub(Collections.emptySet());

        // Maps the logical names the function expects to this data set's column names. elementtype
        // has the same name in both layouts.
        Map<String, String> keyFieldMapMap = new HashMap<>(16);
        if(isGroup) {
            keyFieldMapMap.put("subelementid","gsubelementid");
            keyFieldMapMap.put("elementid","gelementid");
            keyFieldMapMap.put("costaccount","gcostaccount");
        } else {
            keyFieldMapMap.put("subelementid","subelementid");
            keyFieldMapMap.put("elementid","elementid");
            keyFieldMapMap.put("costaccount","costaccount");
        }
        keyFieldMapMap.put("elementtype","elementtype");

        srcDataSetX = srcDataSetX.groupBy(grpFieldNames.toArray(new String[0]))
                .reduceGroup(new CompleteSubElementsXFunction(rowMeta, subelement2elementIdMap, defaultFieldNames.toArray(new String[0]),
                        getElementMap(), keyFieldMapMap, calByElementMap));

        return srcDataSetX;
    }

    /**
     * Joins sub-elements whose syncflag is "1" with element-detail rows on id = subelement,
     * ordered by number. The LinkedHashMap keeps that order. A sub-element linked to several
     * elements keeps the last row read. Both query data sets are closed by try-with-resources.
     */
    private Map<Long, CostSubElement> getElementMap() {
        QFilter q = new QFilter("syncflag", "=", "1");
        try (DataSet subElementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement",
                "id,number,name,type", q.toArray(), null);
             DataSet relationSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_elementdetail",
                     "element,subelement", null, null);) {
            try (DataSet finalSet = subElementSet.join(relationSet, JoinType.INNER).on("id", "subelement").select(new String[] { "id", "number", "name", "type", "element"})
                    .finish().orderBy(new String[] {"number"})) {
                Map<Long, CostSubElement> map = new LinkedHashMap<>(16);
                Long id;
                for (; finalSet.hasNext();) {
                    Row row = finalSet.next();
                    id = row.getLong("id");
                    map.put(id, new CostSubElement(id, row.getLong("element"), row.getString("name"), row.getString("type")));
                }
                return map;
            }
        }
    }
    //校验用
	private DataSetX test(DataSetX testX){
		// reduceGroup without groupBy passes the whole data set to TestFunction as a single group.
		TestFunction test = new TestFunction(testX.getRowMeta());
		return testX.reduceGroup(test);
	
		
	}
    /**
     * descrption: 根据参数情况调试数据集
     * @param dataSetX 
     * @param logDesc
     * @return: datasetx
     */
	private DataSetX printDataSetX(DataSetX dataSetX, String logDesc) {
	    // When the debug parameter is false, the same object comes back and no stage is added.
	    // When it is true, a whole-set reduceGroup with the given label is inserted, and later
	    // stages see only the rows that DiffAllocDebugFunction emits.
	    if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DIFFALLOC_IS_DEBUG)) {
	        return dataSetX;
	    }
	    DiffAllocDebugFunction debugFunction = new DiffAllocDebugFunction(dataSetX.getRowMeta(), logDesc);
	    dataSetX = dataSetX.reduceGroup(debugFunction);
	    return dataSetX;
	}

    /**
     * 标准成本调差处理
     * 1. 按照成本账簿获取
     */
    public void standCostDiffAdjust(DiffAllocParamter param) {
        // For each entry, when this is the last layer and the org's parameter is TRUE (null counts
        // as off), the material set is cleared so the zero-balance lookup covers all materials.
        // The collected materials are then handed out as tasks. The cleared material set is not
        // restored afterwards.
        for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
            DiffAllocParamterEntry paramEntry = entityEntry.getValue();
            if (param.isLastLayer() && Boolean.TRUE.equals(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_STANDCOSTADJUST, paramEntry.getCalOrgId().toString()))) {
                DiffAllocDataFactory dataFactory = new DiffAllocDataFactory(param, paramEntry);
                paramEntry.setMatIdSet(null);
                Set<Long> zeroMatIds = new HashSet<>(1000);
                // Called only for the ids it adds to zeroMatIds. An empty set means there is
                // nothing to adjust for this entry.
                dataFactory.getBalQtyIsZero(paramEntry,zeroMatIds);
                if (zeroMatIds.isEmpty()) {
                    continue;
                }
                //按物料拆分任务
                doStandCostDiffByTask(param, zeroMatIds);
            }
        }
    }

    /**
     * 异步调Task处理标准成本调差
     * 1. 根据传入的物料ID集合，自动按批拆分任务，发起独立任务执行标准成本调差
     * 2. 主任务轮询查询子任务执行结果，记录失败信息
     * @param param 并行参数
     * @param zeroMatIds 余额数量为0的物料ID集合
     */
    private void doStandCostDiffByTask(DiffAllocParamter param, Set<Long> zeroMatIds) {
        // Copies the parameter, marks it adjust-only and splits the materials into batches. For
        // each batch it saves a cal_taskparam record, dispatches a scheduled job and saves the
        // record again with the schedule id. It then polls sch_task every five seconds until all
        // jobs end, and only logs failures without throwing.
        DiffAllocParamter standCostParam = param.copy(Boolean.TRUE);
        //标记为仅执行调差
        standCostParam.setOnlyAdjustDiff(Boolean.TRUE);

        int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.STDCOST_DIFF_BATCH_SIZE);
        List<Long> zeroIdList = new ArrayList<>(zeroMatIds);
        // For example, 2500 materials with batch size 1000 give three batches, labelled 1/3, 2/3
        // and 3/3.
        List<List<Long>> batchList = Lists.partition(zeroIdList, batchSize);
        int totalBatch = batchList.size();
        int batchIndex = 1;

        Set<String> taskIds = new HashSet<>(16);
        Boolean stayConnected = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.STAY_CONNECTED);
        for (List<Long> batchIds : batchList) {
            // Each batch gets its own copy, and every entry's material set is replaced by that
            // batch. With several entries, all of them receive the same materials.
            DiffAllocParamter batchParam = standCostParam.copy(Boolean.TRUE);
            for (Map.Entry<String, DiffAllocParamterEntry> entry : batchParam.getEntityEntry().entrySet()) {
                entry.getValue().setMatIdSet(new HashSet<>(batchIds));
            }

            DynamicObject taskParam = BusinessDataServiceHelper.newDynamicObject("cal_taskparam");
            // The whole batch parameter is stored as JSON in this record. The job itself receives
            // only paramid and the batch label.
            taskParam.set("param_tag", SerializationUtils.toJsonString(batchParam));
            taskParam.set("functionnum", "standcostdiff");
            taskParam.set("param", "currbatch:" + batchIndex + "/" + totalBatch);
            // The id is generated before saving so it can be put into the job parameters.
            long paramId = DBServiceHelper.genLongIds("cal_taskparam", 1)[0];
            taskParam.set("id", paramId);
            taskParam.set("taskgroupno", param.getReportId());
            taskParam.set("status", "A");
            // The first save happens before dispatch. The second save, after dispatch, stores the
            // schedule log id on the same record.
            SaveServiceHelper.save(new DynamicObject[] { taskParam });

            //创建并分发标准成本调差Task任务
            Map<String, Object> jobParams = new HashMap<>(16);
            jobParams.put("paramid", paramId);
            jobParams.put("batchInfo", batchIndex + "/" + totalBatch);
            JobInfo job = new JobInfo();
            String opName = String.format(ResManager.loadKDString("差异分摊标准成本调差，第【%1$s】批，操作人:%2$s", "DiffAllocServiceNew_0", "fi-calx-algox", new Object[0]), batchIndex + "/" + totalBatch, RequestContext.get().getUserName());
            job.setName(opName);
            job.setTaskDefineId("2TEFWECBRC0S");
            job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CALX_TASK_TYPE, null).toUpperCase()));
            job.setParams(jobParams);
            job.setAppId("calx");
            job.setTaskClassname("kd.fi.calx.algox.diff.StandCostDiffTask");
            job.setRunByUserId(RequestContext.get().getCurrUserId());
            job.setRunByLang(Lang.get());

            // Every returned task id goes into taskIds, which the polling loop checks against.
            String schTaskId = JobClient.dispatch(job);
            taskParam.set("schedulelogid", schTaskId);
            SaveServiceHelper.save(new DynamicObject[] { taskParam });

            taskIds.add(schTaskId);
            logger.info("StandCostDiffTask dispatched, taskId:" + schTaskId + ", batch:" + batchIndex + "/" + totalBatch);
            batchIndex++;
        }

        //轮询查询子任务执行结果，记录失败信息
        Set<String> completedTaskStatus = new HashSet<>(Arrays.asList("COMPLETED", "FAILED", "TIMEOUT", "ABORTED", "SKIP"));
        // The only exit is when the count of tasks with a finished status reaches the number of
        // batches.
        while (true) {
            //查询子任务执行状态，记录失败信息
            QFilter completedFilter = new QFilter("id", "in", taskIds);
            completedFilter.and("status", "in", completedTaskStatus);
            DynamicObjectCollection runningTasks = QueryServiceHelper.query("sch_task", "id", completedFilter.toArray());
            if (runningTasks.size() >= totalBatch) {
                QFilter failFilter = new QFilter("id", "in", taskIds);
                failFilter.and("status", "!=", "COMPLETED");
                DynamicObjectCollection failTasks = QueryServiceHelper.query("sch_task", "id,status", failFilter.toArray());
                if (failTasks != null && failTasks.size() > 0) {
                    logger.error("标准成本调差存在失败任务，失败数:" + failTasks.size() + "，总批数:" + totalBatch);
                }
                break;
            }

            // An interrupt is logged and polling simply continues with the next cycle.
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                logger.info("StandCostDiffTask polling interrupted", e);
            }

            // When enabled, each cycle runs a one-row lookup on cal_dbparam with id 0 and discards
            // the result.
            if (stayConnected) {
                QFilter filter = new QFilter("id", "=", 0L);
                QueryServiceHelper.queryOne("cal_dbparam", "id", new QFilter[]{filter});
            }
        }
    }

    /**
     * Runs only on the last layer. The org parameter counts as on unless it is exactly FALSE, so
     * null enables it. Step one finds materials with a negative actual unit cost and adjusts
     * standard cost where the end standard unit cost is also negative. Step two adjusts actual
     * cost for the negative materials. The entry's material sets are put back at the end.
     */
    public void negativeUnitPriceAdjustForLastLayer(DiffAllocParamter param) {
        for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
            DiffAllocParamterEntry paramEntry = entityEntry.getValue();
            if (param.isLastLayer() && !Boolean.FALSE.equals(CalDbParamServiceHelper.getBoolean("isdo_lastlayer_negative_adjust", paramEntry.getCalOrgId().toString()))) {
                logger.info("negativeUnitPriceAdjustForLastLayer param: {}", param);
                long startTime = System.currentTimeMillis();
                boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
                //分摊维度需包含物料
                String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
                if(!diffAllocDims.contains("material")){
                    diffAllocDims = diffAllocDims + ",material";
                }
                //第一步：标准成本负单价调整
                Set<Object> originalMatIdSet = paramEntry.getMatIdSet();
                Set<Object> originalInitMatIdSet = paramEntry.getInitMatIdSet();
                // In non-manual runs both material sets are cleared, so the queries cover every
                // material. The balance and difference queries add a material filter only when the
                // initial set is non-empty. Manual runs keep the caller's materials.
                if (!param.isManualAdjustment()) {
                    paramEntry.setMatIdSet(null);
                    paramEntry.setInitMatIdSet(new HashSet<>());
                }
                Set<Long> negActCostMatIds = new HashSet<>(100);
                // Fills negActCostMatIds as a side effect. The returned bill ids are not used
                // here, because step one updates balances itself.
                doStepOneStdCostNegAdjust(param, paramEntry, diffAllocDims, balCompress, negActCostMatIds);

                long endTime = System.currentTimeMillis();
                logger.info("task's-currBatch:" + param.getBatchInfo() + ":negativeUnitPriceAdjustForLastLayer_step1:" + (endTime-startTime) + "ms");
                startTime=System.currentTimeMillis();

                //第二步：如果第一步产生的负实际成本单价物料不为空，执行调实际成本
                //只处理负实际成本单价物料
                if (!negActCostMatIds.isEmpty()) {
                    // Step two is limited to the negative materials through the initial material
                    // set.
                    paramEntry.setInitMatIdSet(new HashSet<>(negActCostMatIds));
                    doStepTwoActCostNegAdjust(param, paramEntry, diffAllocDims, balCompress);

                    endTime = System.currentTimeMillis();
                    logger.info("task's-currBatch:" + param.getBatchInfo() + ":negativeUnitPriceAdjustForLastLayer_step2:" + (endTime - startTime) + "ms");
                }

                //执行完成恢复参数中物料ID集合
                paramEntry.setMatIdSet(originalMatIdSet);
                paramEntry.setInitMatIdSet(originalInitMatIdSet);
            }
        }
    }

    /**
     * Combines opening balance, inbound and outbound figures per dim into actual and standard end
     * values. Example: balqty 10, qty 0, outqty 4 gives actqty 6; balactcost 100, standardcost 0,
     * diff 0, outcost 120, outdiff 10 gives actcost -30 and unitactcost -5, so the material is
     * recorded. With balstdcost 90, endstdcost is 90 + 0 - 120 = -30, and -30/6 is below zero, so
     * a standard-cost adjustment bill is generated.
     */
    private Set<Long> doStepOneStdCostNegAdjust(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, String diffAllocDims, boolean balCompress, Set<Long> negActCostMatIds) {
        Set<Long> stdBillIds = new HashSet<>(16);
        // 1. 获取期末结存里上期的实际成本、标准成本：cal_bal表,filter:服务端
        DataSet balActCostDs = getBalActualAndStdCost(diffAllocDims, paramEntry);
        // Null means there were no earlier periods, so nothing is adjusted and negActCostMatIds
        // stays empty.
        if (balActCostDs == null) {
            return stdBillIds;
        }
        // 2. 获取入库的实际成本、标准成本、差异：cal_stdcostdiffbill，filter:服务端
        NegativeUnitPriceProcess negProcess = new NegativeUnitPriceProcess();
        DataSet inStdCostDs = negProcess.getInAndOutComeStandCost(diffAllocDims, paramEntry, "0");
        DataSet inDiffDs = getInAndOutComeDiff(diffAllocDims, paramEntry, "0");
        // 3. 获取出库的实际成本、标准成本、差异：cal_stdcostdiffbill，filter:服务端
        DataSet outStdCostDs = negProcess.getInAndOutComeStandCost(diffAllocDims, paramEntry, "1");
        DataSet outDiffDs = getInAndOutComeDiff(diffAllocDims, paramEntry, "1");

        //统一字段
        String unionFields = diffAllocDims + ",balqty,balactcost,balstdcost,standardcost,qty,diff,outcost,outqty,outdiff";
        // Constant "0.00" columns give all five sets the same columns. The select puts them in one
        // order so that union lines the columns up.
        balActCostDs = balActCostDs.addField("0.00","outcost").addField("0.00","outqty").addField("0.00","outdiff");
        balActCostDs = balActCostDs.select(unionFields);

        inStdCostDs = inStdCostDs.addField("0.00","balstdcost").addField("0.00","outcost").addField("0.00","outqty").addField("0.00","outdiff");
        inStdCostDs = inStdCostDs.select(unionFields);
        inDiffDs = inDiffDs.addField("0.00","balstdcost").addField("0.00","outcost").addField("0.00","outqty").addField("0.00","outdiff");
        inDiffDs = inDiffDs.select(unionFields);

        // Outbound rows move standardcost, qty and diff into the out columns and zero the inbound
        // ones, so summing each dim group nets inbound against outbound.
        outStdCostDs = outStdCostDs.select(diffAllocDims + ",0.00 as balqty,0.00 as balactcost,0.00 as balstdcost,0.00 as standardcost,0.00 as qty,0.00 as diff," +
                "standardcost as outcost,qty as outqty,diff as outdiff");
        outStdCostDs = outStdCostDs.select(unionFields);
        outDiffDs = outDiffDs.select(diffAllocDims + ",0.00 as balqty,0.00 as balactcost,0.00 as balstdcost,0.00 as standardcost,0.00 as qty,0.00 as diff," +
                "standardcost as outcost,qty as outqty,diff as outdiff");
        outDiffDs = outDiffDs.select(unionFields);

        //合并
        DataSet allDs = balActCostDs.union(inStdCostDs).union(inDiffDs).union(outStdCostDs).union(outDiffDs);
        allDs = allDs.groupBy(diffAllocDims.split(",")).sum("balqty").sum("balactcost").sum("standardcost").sum("qty").sum("diff")
                .sum("outcost").sum("outqty").sum("outdiff").sum("balstdcost").finish();
        allDs = allDs.select(diffAllocDims + ",balqty,balactcost,standardcost,"
                + "qty,diff,outcost,outqty,outdiff,balstdcost,balactcost+standardcost+diff-outcost-outdiff as actcost,"
                + "balqty+qty-outqty as actqty,balstdcost+standardcost-outcost as endstdcost");

        //过滤
        allDs = allDs.filter("actqty<>0");
        CalLogHelper.printLog("doStepOneStdCostNegAdjust.allDs->:", allDs);
        allDs = allDs.select(diffAllocDims + ",actcost,actqty,endstdcost,actcost/actqty as unitactcost").filter("unitactcost<0");

        // Iterates over a copy so that allDs can still be filtered and joined afterwards.
        for (Row row : allDs.copy()) {
            negActCostMatIds.add(row.getLong("material"));
        }

        // Keeps rows whose end standard unit cost is also negative. These are a subset of the
        // negative-actual rows, so an empty result still leaves negActCostMatIds filled for step
        // two.
        allDs = allDs.filter("actqty<>0 and endstdcost/actqty<0");
        if (allDs.isEmpty()) {
            return stdBillIds;
        }
        Set<Long> matIds = new HashSet<>(100);
        for (Row row : allDs.copy()) {
            matIds.add(row.getLong("material"));
        }
        logger.info("doStepOneStdCostNegAdjust matIds ==>{}", matIds);

        //获取物料标准成本明细
        DiffAllocDataFactory dataFactory = new DiffAllocDataFactory(param, paramEntry);
        // Overwrites the entry's material set. negativeUnitPriceAdjustForLastLayer puts the
        // original back afterwards.
        paramEntry.setMatIdSet(new HashSet<>(matIds));
        String selectField = diffAllocDims + ",costelement,costsubelement,periodstandardcost,standardcost,sub_adjustamt";
        //1. 期初标准成本：cal_bal, 上期标准成本余额
        DataSet periodStandCost = dataFactory.getBalStandCost(paramEntry, matIds);
        // Opening balance, current cost records and current differences are aligned to one layout
        // with zero filler columns, then summed per dim, cost element and sub-element.
        periodStandCost = periodStandCost.addField("0.00","standardcost").addField("0.00","sub_adjustamt");
        periodStandCost = periodStandCost.select(selectField);

        //2.本期记录标准成本：cal_costrecord_subentity
        DataSet recordStandCost = dataFactory.getCostRecordStdCost(paramEntry,matIds);
        recordStandCost = recordStandCost.addField("0.00","periodstandardcost").addField("0.00","sub_adjustamt");
        recordStandCost = recordStandCost.select(selectField);

        //3. 本期差异标准成本
        DataSet diffStandCost = dataFactory.getStandDiff(paramEntry,matIds);
        diffStandCost = diffStandCost.addField("0.00","periodstandardcost").addField("0.00","standardcost");
        diffStandCost = diffStandCost.select(selectField);

        //所有标准成本明细数据
        DataSet stdCostUnionDataSet = periodStandCost.union(recordStandCost).union(diffStandCost);
        DataSet stdCostDetailDs = stdCostUnionDataSet.select(selectField);
        String groupDims = diffAllocDims + ",costelement,costsubelement";
        stdCostDetailDs = stdCostDetailDs.groupBy(groupDims.split(","))
                .sum("periodstandardcost").sum("standardcost").sum("sub_adjustamt").finish();

        //关联上负标准成本单价物料
        JoinDataSet joinDs = stdCostDetailDs.join(allDs);
        for (String field : diffAllocDims.split(",")) {
            joinDs.on(field, field);
        }
        stdCostDetailDs = joinDs.select(stdCostDetailDs.getRowMeta().getFieldNames()).finish();

        CalLogHelper.printLog("doStepOneStdCostNegAdjust.stdCostDetailDs->:", allDs);
        //画布执行
        JobSession session = AlgoX.createSession("DiffAllocService_lastLayerStdCostNegAdjust:" + param.getBatchInfo());
        List<Input> inputList = new ArrayList<>();
        inputList.add(new DataSetInput(stdCostDetailDs, stdCostDetailDs.getRowMeta()));
        DataSetX dataSetX = session.fromInput(inputList.toArray(new Input[0]));
        Map<String, String> billHeadData = dataFactory.buildStdHeadData(param, paramEntry, matIds);

        //获取成本调整出库单单据类型
        DynamicObject billType = (DynamicObject)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", paramEntry.getCalOrgId(), 0L, "costsumbilltype");
        if(billType == null) {
            QFilter q = new QFilter("number","=","im_SalOutBill_STD_BT_S");
            billType = QueryServiceHelper.queryOne("bos_billtype","id", q.toArray());
        }

        //生成末级成本差异调整出库单
        LastLayerStdCostNegAdjustFunction function = new LastLayerStdCostNegAdjustFunction(dataSetX.getRowMeta(),
                paramEntry.getEndDate(), paramEntry.getPeriodId(), billHeadData, diffAllocDims, billType.getLong("id"), balCompress);
        // One reduce call per dim combination creates the adjustment bill. The created ids are
        // read back after commit, and balances are updated only when there is at least one.
        dataSetX = dataSetX.groupBy(diffAllocDims.split(",")).reduceGroup(function);
        DataSetOutput resultSet = new DataSetOutput(LastLayerStdCostNegAdjustFunction.targetRowMeta);
        dataSetX.output(resultSet);
        String stdId = resultSet.getId();
        session.commit(60, TimeUnit.MINUTES);

        DataSet resultDs = session.readDataSet(stdId);
        for(Row row : resultDs){
            stdBillIds.add(row.getLong("stdId"));
        }
        if (!stdBillIds.isEmpty()) {
            updateBalAndGroupBill(param, stdBillIds);
        }
        return stdBillIds;
    }

    /**
     * Same aggregation as step one but without standard balances. outactcost = outcost + outdiff
     * is also carried. It keeps dims with a negative actual unit cost and builds element-level
     * difference detail for them.
     */
    private Set<Long> doStepTwoActCostNegAdjust(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, String diffAllocDims, boolean balCompress) {
        Set<Long> stdBillIds = new HashSet<>(16);
        // 1. 获取期末结存里上期的实际成本：cal_bal表,filter:服务端
        NegativeUnitPriceProcess negProcess = new NegativeUnitPriceProcess();
        // Opening actual cost comes from NegativeUnitPriceProcess rather than from
        // getBalActualAndStdCost, and a null result ends the step with no bills.
        DataSet balActCostDs = negProcess.getBalActualCost(diffAllocDims, paramEntry);
        if (balActCostDs == null) {
            return stdBillIds;
        }
        // 2. 获取入库的实际成本、标准成本：cal_stdcostdiffbill，filter:服务端
        DataSet inStdCostDs = negProcess.getInAndOutComeStandCost(diffAllocDims, paramEntry, "0");
        DataSet inDiffDs = getInAndOutComeDiff(diffAllocDims, paramEntry, "0");
        // 3. 获取出库的实际成本、调整单据成本、本期标准成本：cal_stdcostdiffbill，filter:服务端
        DataSet outStdCostDs = negProcess.getInAndOutComeStandCost(diffAllocDims, paramEntry, "1");
        DataSet outDiffDs = getInAndOutComeDiff(diffAllocDims, paramEntry, "1");

        //统一字段
        String unionFields = diffAllocDims + ",balqty,balactcost,standardcost,qty,diff,outcost,outqty,outdiff";
        balActCostDs = balActCostDs.addField("0.00","outcost").addField("0.00","outqty").addField("0.00","outdiff");
        balActCostDs = balActCostDs.select(unionFields);

        inStdCostDs = inStdCostDs.addField("0.00","outcost").addField("0.00","outqty").addField("0.00","outdiff");
        inStdCostDs = inStdCostDs.select(unionFields);
        inDiffDs = inDiffDs.addField("0.00","outcost").addField("0.00","outqty").addField("0.00","outdiff");
        inDiffDs = inDiffDs.select(unionFields);

        outStdCostDs = outStdCostDs.select(diffAllocDims + ",0.00 as balqty,0.00 as balactcost,0.00 as standardcost,0.00 as qty,0.00 as diff," +
                "standardcost as outcost,qty as outqty,diff as outdiff");
        outStdCostDs = outStdCostDs.select(unionFields);
        outDiffDs = outDiffDs.select(diffAllocDims + ",0.00 as balqty,0.00 as balactcost,0.00 as standardcost,0.00 as qty,0.00 as diff," +
                "standardcost as outcost,qty as outqty,diff as outdiff");
        outDiffDs = outDiffDs.select(unionFields);

        //合并
        DataSet allDs = balActCostDs.union(inStdCostDs).union(inDiffDs).union(outStdCostDs).union(outDiffDs);
        allDs = allDs.groupBy(diffAllocDims.split(",")).sum("balqty").sum("balactcost").sum("standardcost").sum("qty").sum("diff")
                .sum("outcost").sum("outqty").sum("outdiff").finish();
        allDs = allDs.select(diffAllocDims + ",balqty,balactcost,standardcost,qty,diff,outcost,outqty,outdiff,balactcost+standardcost+diff-outcost-outdiff as actcost,"
                + "balqty+qty-outqty as actqty,outcost+outdiff as outactcost");

        //过滤
        allDs = allDs.filter("actqty<>0");
        CalLogHelper.printLog("doStepTwoActCostNegAdjust.allDs->:", allDs);
        // balqty, qty and outqty are kept because they are joined onto the detail rows before bill
        // creation.
        allDs = allDs.select(diffAllocDims + ",balqty,qty,outqty,actcost,actqty,outactcost,actcost/actqty as unitactcost").filter("unitactcost<0");

        if (allDs.isEmpty()) {
            return stdBillIds;
        }
        // The same material ids are held twice, as Long for the factory methods and as Object for
        // the entry and the NegativeUnitPriceProcess calls, which take those set types.
        Set<Long> matIds = new HashSet<>(100);
        Set<Object> matObjIds = new HashSet<>(100);
        for (Row row : allDs.copy()) {
            matIds.add(row.getLong("material"));
            matObjIds.add(row.getLong("material"));
        }

        //根据物料Id获取出入库的成本明细
        DiffAllocDataFactory dataFactory = new DiffAllocDataFactory(param, paramEntry);
        // Overwrites the entry's material set. The caller restores it afterwards.
        paramEntry.setMatIdSet(matObjIds);

        //1. 获取期初的标准成本明细、本期入库成本明细、本期出库成本明细
        NegativeUnitPriceProcess negProcessDetail = new NegativeUnitPriceProcess();
        //期初余额的标准成本明细
        DataSet perStandCostBalDetailDs = negProcessDetail.getStandCostBalDetail(diffAllocDims, paramEntry, matObjIds);
        //入库单据上的标准成本明细
        DataSet inStdCostDiffBillDetailDs = negProcessDetail.getInStdCostDiffBillDetail(diffAllocDims, paramEntry, matObjIds);
        //出库单据上的标准成本明细
        DataSet outStdCostDiffBillDetailDs = negProcessDetail.getOutStdCostDiffBillDetail(diffAllocDims, paramEntry, matObjIds);

        //2. 获取期初余额、本期入库、本期出库的标准成本明细
        //A.期初余额标准成本
        String detailGroupDims = diffAllocDims + ",costelement,costsubelement";
        String stdCostSelectField = detailGroupDims + ",periodstandardcost,instandardcost,outstandardcost";
        //获取期初标准成本余额：cal_bal, 上期标准成本余额
        DataSet balStdCostDs = dataFactory.getBalStandCost(paramEntry, matIds);
        balStdCostDs = balStdCostDs.addField("0.00", "instandardcost").addField("0.00", "outstandardcost");
        balStdCostDs = balStdCostDs.select(stdCostSelectField);

        //B.本期入库标准成本
        //获取本期入库标准成本：成本记录表
        DataSet recordStdCostDs = getCostRecordStdCostSplit(paramEntry, matIds, diffAllocDims);
        recordStdCostDs = recordStdCostDs.addField("0.00", "periodstandardcost");
        recordStdCostDs = recordStdCostDs.select(stdCostSelectField);

        //C.本期出库标准成本
        //本期差异标准成本
        DataSet diffStdCostDs = dataFactory.getStandDiff(paramEntry, matIds);
        diffStdCostDs = diffStdCostDs.addField("0.00", "periodstandardcost").addField("0.00", "instandardcost");
        // The difference bills' sub-adjustment amount is treated as outbound standard cost.
        diffStdCostDs = diffStdCostDs.select(detailGroupDims + ",periodstandardcost,instandardcost,sub_adjustamt as outstandardcost");

        balStdCostDs = balStdCostDs.select(stdCostSelectField);
        recordStdCostDs = recordStdCostDs.select(stdCostSelectField);
        diffStdCostDs = diffStdCostDs.select(stdCostSelectField);

        //D.合并期初余额标准成本、本期入库标准成本、本期出库标准成本(包括出入库差异明细)
        //具体到成本要素、成本子要素避免分摊后的差异尾差过大
        DataSet stdCostDetailDs = balStdCostDs.union(recordStdCostDs).union(diffStdCostDs);
        stdCostDetailDs = stdCostDetailDs.groupBy(detailGroupDims.split(",")).sum("periodstandardcost")
                .sum("instandardcost").sum("outstandardcost").finish();
        //E.负实际成本单价物料*具体到成本要素、成本子要素，包括所有的入出库差异明细
        String detailUnionFields = detailGroupDims + ",diff_g_bal,diff_h_bal,diff_k_bal,diff_p_bal,diff_q_bal,diff_r_bal," +
                "diff_m_bal,diff_s_bal,diff_t_bal,diff_c_bal,diff_x_bal,diff_w_bal,diff_y_bal,ddiff_g,ddiff_h,ddiff_k,ddiff_p,ddiff_q,ddiff_r," +
                "ddiff_m,ddiff_s,ddiff_t,ddiff_c,ddiff_x,ddiff_w,ddiff_y,outdiff_g,outdiff_h,outdiff_k,outdiff_p,outdiff_q,outdiff_r," +
                "outdiff_m,outdiff_s,outdiff_t,outdiff_c,outdiff_x,outdiff_w,outdiff_y";
        perStandCostBalDetailDs = perStandCostBalDetailDs.addField("0.00","outdiff_g").addField("0.00","outdiff_h").addField("0.00","outdiff_k")
                .addField("0.00","outdiff_p").addField("0.00","outdiff_q").addField("0.00","outdiff_r").addField("0.00","outdiff_m")
                .addField("0.00", "outdiff_s").addField("0.00","outdiff_t").addField("0.00","outdiff_c").addField("0.00","outdiff_x")
                .addField("0.00","outdiff_w").addField("0.00","outdiff_y");
        perStandCostBalDetailDs = perStandCostBalDetailDs.select(detailUnionFields);
        inStdCostDiffBillDetailDs = inStdCostDiffBillDetailDs.addField("0.00","outdiff_g").addField("0.00","outdiff_h").addField("0.00","outdiff_k")
                .addField("0.00","outdiff_p").addField("0.00","outdiff_q").addField("0.00","outdiff_r").addField("0.00","outdiff_m")
                .addField("0.00", "outdiff_s").addField("0.00","outdiff_t").addField("0.00","outdiff_c").addField("0.00","outdiff_x")
                .addField("0.00","outdiff_w").addField("0.00","outdiff_y");
        inStdCostDiffBillDetailDs = inStdCostDiffBillDetailDs.select(detailUnionFields);
        outStdCostDiffBillDetailDs = outStdCostDiffBillDetailDs.select(detailUnionFields);

        DataSet allDetailsDs = perStandCostBalDetailDs.union(inStdCostDiffBillDetailDs).union(outStdCostDiffBillDetailDs);
        allDetailsDs = allDetailsDs.groupBy(detailGroupDims.split(",")).sum("diff_g_bal").sum("diff_h_bal").sum("diff_k_bal")
                .sum("diff_p_bal").sum("diff_q_bal").sum("diff_r_bal").sum("diff_m_bal").sum("diff_s_bal").sum("diff_t_bal")
                .sum("diff_c_bal").sum("diff_x_bal").sum("diff_w_bal").sum("diff_y_bal").sum("ddiff_g").sum("ddiff_h")
                .sum("ddiff_k").sum("ddiff_p").sum("ddiff_q").sum("ddiff_r").sum("ddiff_m").sum("ddiff_s").sum("ddiff_t")
                .sum("ddiff_c").sum("ddiff_x").sum("ddiff_w").sum("ddiff_y").sum("outdiff_g").sum("outdiff_h")
                .sum("outdiff_k").sum("outdiff_p").sum("outdiff_q").sum("outdiff_r").sum("outdiff_m").sum("outdiff_s")
                .sum("outdiff_t").sum("outdiff_c").sum("outdiff_x").sum("outdiff_w").sum("outdiff_y").finish();

        // Left join: difference detail rows without matching standard-cost detail keep null
        // standard-cost columns.
        JoinDataSet stdCostJoinDs = allDetailsDs.leftJoin(stdCostDetailDs);
        for (String field : detailGroupDims.split(",")) {
            stdCostJoinDs.on(field, field);
        }
        allDetailsDs = stdCostJoinDs.select(allDetailsDs.getRowMeta().getFieldNames(), new String[]{"periodstandardcost",
                "instandardcost", "outstandardcost"}).finish();

        //关联负实际成本单价物料
        JoinDataSet detailJoinDs = allDetailsDs.join(allDs);
        for (String field : diffAllocDims.split(",")) {
            detailJoinDs.on(field, field);
        }
        allDetailsDs = detailJoinDs.select(allDetailsDs.getRowMeta().getFieldNames(),
                new String[]{"balqty", "qty", "outqty"}).finish();

        CalLogHelper.printLog("doStepTwoActCostNegAdjust.allDetailsDs->:", allDetailsDs);
        //画布执行
        JobSession session = AlgoX.createSession("DiffAllocService_lastLayerActCostNegAdjust:" + param.getBatchInfo());
        List<Input> inputList = new ArrayList<>();
        inputList.add(new DataSetInput(allDetailsDs, allDetailsDs.getRowMeta()));
        DataSetX dataSetX = session.fromInput(inputList.toArray(new Input[0]));
        Map<String, String> billHeadData = dataFactory.buildStdHeadData(param, paramEntry, matIds);

        //获取成本调整出库单单据类型
        DynamicObject billType = (DynamicObject)SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", paramEntry.getCalOrgId(), 0L, "costsumbilltype");
        if(billType == null) {
            QFilter q = new QFilter("number","=","im_SalOutBill_STD_BT_S");
            billType = QueryServiceHelper.queryOne("bos_billtype","id", q.toArray());
        }

        //生成末级成本差异调整出库单
        LastLayerActCostNegAdjustFunction function = new LastLayerActCostNegAdjustFunction(dataSetX.getRowMeta(),
                paramEntry.getEndDate(), paramEntry.getPeriodId(), billHeadData, diffAllocDims, billType.getLong("id"), balCompress, param.getPrecision());
        DataSetX resultDx = dataSetX.groupBy(diffAllocDims.split(",")).reduceGroup(function);
        DataSetOutput resultSet = new DataSetOutput(LastLayerActCostNegAdjustFunction.targetRowMeta);
        resultDx.output(resultSet);
        String stdId = resultSet.getId();
        session.commit(60, TimeUnit.MINUTES);

        DataSet resultDs = session.readDataSet(stdId);
        for(Row row : resultDs){
            stdBillIds.add(row.getLong("stdId"));
        }
        if (!stdBillIds.isEmpty()) {
            updateBalAndGroupBill(param, stdBillIds);
        }
        return stdBillIds;
    }

    /**
     * Queries standard-cost difference bills of the account in the period and its date range with
     * status "C", isupdatecost true, accounttype "D", createtype not C1 or G, and the given queue
     * type. Callers pass "0" for inbound and "1" for outbound. diff is adjustamt times signnum,
     * the other value columns are zero, and the result is summed per dim.
     */
    private DataSet getInAndOutComeDiff(String diffAllocDims, DiffAllocParamterEntry paramEntry, String queueType) {
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("isupdatecost", "=", true);
        filter.and("createtype", "not in",  new HashSet(Arrays.asList(new String[] {"C1", "G"})));
        filter.and("entryentity.accounttype", "=", "D");
        // The material filter is added only when the initial material set is non-empty. An empty
        // set means all materials.
        if (paramEntry.getInitMatIdSet() != null && !paramEntry.getInitMatIdSet().isEmpty()) {
            filter.and("entryentity.material", "in", paramEntry.getInitMatIdSet());
        }
        filter.and("entryentity.queuetype", "=", queueType);

        String dySelectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "");
        DataSet dataSet = QueryServiceHelper.queryDataSet(DiffAllocServiceNew.class.getName() + ".getInAndOutComeDiff",
                "cal_stdcostdiffbill", dySelectFields + ",0.00 as balqty,0.00 as balactcost,0.00 as standardcost,0.00 as qty,entryentity.adjustamt*entryentity.signnum as diff",
                filter.toArray(), null);
        dataSet = dataSet.groupBy(diffAllocDims.split(",")).sum("balqty").sum("balactcost")
                .sum("standardcost").sum("qty").sum("diff").finish();

        return dataSet;
    }

    /**
     * Reads this period's non-initial, non-split cost records with status "C" for the given
     * materials and accounttype "D". Each sub-entry's standard cost times signnum goes to
     * instandardcost for queue type '0' or to outstandardcost for '1'. Example: an inbound row
     * with 50 gives in 50 and out 0. Rows are then summed per dim, cost element and sub-element.
     */
    private DataSet getCostRecordStdCostSplit(DiffAllocParamterEntry paramEntry, Set<Long> matIds, String diffAllocDims) {
        //基础数据过滤
        QFilter filter = new QFilter("costaccount.id", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        filter.and("billstatus", "=", "C");
        filter.and("entry.material", "in", matIds);
        filter.and("entry.accounttype", "=", "D");

        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffAllocDims, "");
        dySelectStr = dySelectStr + ",entry.queuetype queuetype,entry.subentrycostelement.costelement costelement," +
                "entry.subentrycostelement.costsubelement costsubelement,entry.subentrycostelement.sub_standardcost*entry.signnum as sub_standardcost";
        //获取成本记录的标准成本明细
        DataSet stdCostData = QueryServiceHelper.queryDataSet(DiffAllocServiceNew.class.getName() + ".getCostRecordStdCostSplit",
                "cal_costrecord_subentity", dySelectStr, filter.toArray(),null);
        String groupDims = diffAllocDims + ",costelement,costsubelement";
        //分别得到入库&出库的标准成本明细
        //入库明细
        DataSet inDataSet = stdCostData.filter("queuetype = '0'");
        // The zero column is added before the select, so the renamed and zero columns both exist
        // in the union layout.
        inDataSet = inDataSet.addField("0.00","outstandardcost").select(groupDims + ",sub_standardcost as instandardcost,outstandardcost");
        //出库明细
        DataSet outDataSet = stdCostData.filter("queuetype = '1'");
        outDataSet = outDataSet.addField("0.00","instandardcost").select(groupDims + ",instandardcost,sub_standardcost as outstandardcost");

        String unionFields = groupDims + ",instandardcost,outstandardcost";
        inDataSet = inDataSet.select(unionFields);
        outDataSet = outDataSet.select(unionFields);

        DataSet unionDs = inDataSet.union(outDataSet);
        unionDs = unionDs.groupBy(groupDims.split(",")).sum("instandardcost").sum("outstandardcost").finish();

        return unionDs;

    }

    /**
     * 获取期末结存期初的实际成本、标准成本及数量
     * @param diffAllocDims
     * @param paramEntry
     * @return
     */
    private DataSet getBalActualAndStdCost(String diffAllocDims, DiffAllocParamterEntry paramEntry) {
        // Collects balance rows from every earlier period whose endperiod reaches the current
        // period, with cost and standard cost summed per dim. Quantity comes from a second query
        // limited to one fixed cost sub-element. Returns null when there are no earlier periods.
        List<Integer> historyPeriodNumbers = PeriodHelper.getHistoryPeriodNumbers(paramEntry.getCostAccountId(),paramEntry.getPeriodId(), "<");
        int periodBatchSize = CalDbParamServiceHelper.getInteger("period_batch_size");

        String dySelectStr = ExFieldHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "");
        String selectStr = dySelectStr + ",actualcost_bal as balactcost,standardcost_bal as balstdcost,0.00 as standardcost,0.00 as qty,0.00 as diff";
        DataSet dataSet = null;
        // Period numbers are queried in batches and unioned; for example, 25 periods with batch
        // size 10 give three queries.
        for (List<Integer> periods : Lists.partition(historyPeriodNumbers,periodBatchSize)) {
            QFilter filter = new QFilter("period", "in", periods);
            //期初包含历史存在期间至本期期间之间的数据
            filter.and("endperiod", ">=", paramEntry.getPeriod());
            filter.and("costaccount", "=", paramEntry.getCostAccountId());
            filter.and("accounttype", "=", "D");
            if (paramEntry.getInitMatIdSet() != null && !paramEntry.getInitMatIdSet().isEmpty()) {
                filter.and("material", "in", paramEntry.getInitMatIdSet());
            }

            if (dataSet == null) {
                dataSet = QueryServiceHelper.queryDataSet(DiffAllocServiceNew.class.getName() + ".getBalActualAndStdCost",
                        "cal_bal", selectStr, filter.toArray(),null);
            } else {
                DataSet  result = QueryServiceHelper.queryDataSet(DiffAllocServiceNew.class.getName() + ".getBalActualAndStdCost",
                        "cal_bal", selectStr, filter.toArray(),null);
                dataSet = dataSet.union(result);
            }
        }

        if (dataSet == null) {
            return null;
        }

        //查询期初数量
        QFilter qtyFilter = new QFilter("period", "<", paramEntry.getPeriod());
        qtyFilter.and("endperiod", ">=", paramEntry.getPeriod());
        qtyFilter.and("costaccount", "=", paramEntry.getCostAccountId());
        qtyFilter.and("accounttype", "=", "D");
        if (paramEntry.getInitMatIdSet() != null && !paramEntry.getInitMatIdSet().isEmpty()) {
            qtyFilter.and("material", "in", paramEntry.getInitMatIdSet());
        }
        // Only balance rows of this one fixed cost sub-element contribute quantity.
        qtyFilter.and("costsubelement.id", "=", 773175233367685120L);
        DataSet qtyDataSet = QueryServiceHelper.queryDataSet(DiffAllocServiceNew.class.getName() + ".getBalActualAndStdCost.qty",
                "cal_bal", dySelectStr + ",baseqty_bal as balqty", qtyFilter.toArray(),null);

        qtyDataSet = qtyDataSet.groupBy(diffAllocDims.split(",")).sum("balqty").finish();

        // Left join: dims without quantity rows keep a null balqty.
        JoinDataSet join = dataSet.leftJoin(qtyDataSet);
        for(String field : diffAllocDims.split(",")){
            join.on(field, field);
        }
        dataSet = join.select(dataSet.getRowMeta().getFieldNames(),new String[] {"balqty"}).finish();
        dataSet = dataSet.select(diffAllocDims + ",balqty,balactcost,balstdcost,standardcost,qty,diff");

        // After the join, every element row of a dim carries the same balqty, so max keeps it once
        // where sum would multiply it. For example, three element rows with balqty 10 give 10, not
        // 30.
        return dataSet.groupBy(diffAllocDims.split(",")).max("balqty").sum("balactcost").sum("balstdcost").sum("standardcost")
                .sum("qty").sum("diff").finish();
    }
    //统一的更新余额和重构分组逻辑
    private void updateBalAndGroupBill(DiffAllocParamter param, Set<Long> stdBillIds){
        //重构分组并且更新余额
        String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);
        OperateOption operateOption = OperateOption.create();
        //标注为差异分摊
        operateOption.setVariableValue("createtype","W");

        Lists.partition(Lists.newArrayList(stdBillIds), 1000).forEach(object -> {
            new BalanceInvokeHelper().updateBalance("cal_stdcostdiffbill", object, "updatebal", BalanceSourceEnum.DIFF_ALLOC);
            if("false".equals(isGroupDiffBill)){
                //回写单据白名单
                WhiteListHelper.writeWhiteList("cal_stdcostdiffbill", object, "audit");
            }

        });

        if("true".equals(isGroupDiffBill) && !stdBillIds.isEmpty()){
            Map<String, Set<Long>> diffBillEntryIdMap = new HashMap<>(16);
            diffBillEntryIdMap.put("diffbillid", stdBillIds);

            DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill",
                    new Object[]{diffBillEntryIdMap});
        }
    }
}
