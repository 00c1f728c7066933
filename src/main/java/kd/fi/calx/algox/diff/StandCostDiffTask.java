/*
 * Builds standard-cost adjustment bills for a scheduled task, then updates balances from them. The
 * task loads its serialized parameter by id and handles each entity entry that has materials. For
 * each entry it unions period standard-cost balances, cost-record standard costs and standard-cost
 * differences, and sums them per allocation dimension, cost element and subelement. It joins the
 * result with the dimensions from getBalQtyIsZero, then reduces each dimension group through
 * DealStandCostDiffFunction in an AlgoX session. The bill ids this produces drive balance updates,
 * then either audit white-listing or bill grouping, and finally the parameter row is marked 'B'.
 */
package kd.fi.calx.algox.diff;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.function.DealStandCostDiffFunction;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.WhiteListHelper;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.algox.util.JsonUtils;

/**
 * 计算标准成本调差后台任务
 */
public class StandCostDiffTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(StandCostDiffTask.class);
    @SuppressWarnings("unchecked")
	@Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // batchInfo is only copied onto the parameter, used to name the AlgoX session and put in
        // log lines.
        String batchInfo = (String) paramMap.get("batchInfo");
        logger.info("task's-currBatch:" + batchInfo + ":StandCostDiffTask begin");
        try {
            // If no cal_taskparam row matches the id, paramObj[0] throws; the catch below wraps
            // that failure in a KDException.
            Long paramId = JsonUtils.jsonToObj(paramMap.get("paramid").toString(), Long.class);
            DynamicObject[] paramObj = BusinessDataServiceHelper.load("cal_taskparam", "param_tag", new QFilter[] {new QFilter("id", "=", paramId)});
            DiffAllocParamter param = (DiffAllocParamter) SerializationUtils.fromJsonString(paramObj[0].getString("param_tag"), DiffAllocParamter.class);
            param.setBatchInfo(batchInfo);
            param.setTaskId(paramId);
            // Each entity entry gets its own data factory, session and bills, and entries with a
            // null or empty material set are skipped. The status update after the loop still runs
            // when every entry was skipped.
            for (Map.Entry<String, DiffAllocParamterEntry> entityEntry : param.getEntityEntry().entrySet()) {
                DiffAllocParamterEntry paramEntry = entityEntry.getValue();
                Set<Object> matIdSet = paramEntry.getMatIdSet();
                if (matIdSet == null || matIdSet.isEmpty()) {
                    continue;
                }
                DiffAllocDataFactory dataFactory = new DiffAllocDataFactory(param, paramEntry);
                boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
                String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
                // Material must be in the key because both the join and the final grouping use
                // these dimensions. The check is a substring match on the comma-joined list.
                if (!diffAllocDims.contains("material")) {
                    diffAllocDims += ",material";
                }
                long startTime = System.currentTimeMillis();
                // 过滤维度物料结存数量不为0的记录
                JobSession session = AlgoX.createSession("StandCostDiffTask:" + batchInfo);
                // The same matIds set is handed to every data-factory call below and to
                // buildStdHeadData.
                Set<Long> matIds = new HashSet<>(1000);
                DataSetX qtyZeroDimsDx = session.fromInput(dataFactory.getBalQtyIsZero(paramEntry, matIds));
                // 每个数据集的字段
                String selectField = diffAllocDims + ",costelement,costsubelement,periodstandardcost,standardcost,sub_adjustamt";
                // 取期间标准成本结存
                DataSet periodStandCost = dataFactory.getBalStandCost(paramEntry, matIds);
                // Each of the three sources fills the two amount columns it lacks with 0.00, so
                // all three select to identical columns for the union. A period balance row, for
                // example, becomes (dims, element, subelement, X, 0.00, 0.00).
                periodStandCost = periodStandCost.addField("0.00", "standardcost").addField("0.00", "sub_adjustamt");
                periodStandCost = periodStandCost.select(selectField);
                // 取成本记录中的标准成本
                DataSet recordStandCost = dataFactory.getCostRecordStdCost(paramEntry, matIds);
                recordStandCost =
                    recordStandCost.addField("0.00", "periodstandardcost").addField("0.00", "sub_adjustamt");
                recordStandCost = recordStandCost.select(selectField);
                // 取标准成本差异
                DataSet diffStandCost = dataFactory.getStandDiff(paramEntry, matIds);
                diffStandCost = diffStandCost.addField("0.00", "periodstandardcost").addField("0.00", "standardcost");
                diffStandCost = diffStandCost.select(selectField);
                // The trailing select keeps the union's column order equal to selectField before
                // grouping.
                DataSet allDataSet = periodStandCost.union(recordStandCost).union(diffStandCost).select(selectField);
                // 按维度聚合
                String groupDims = diffAllocDims + ",costelement,costsubelement";
                // One row remains per dimension, element and subelement combination, with each
                // source in its own column. Period 100, record 98 and difference 5 rows become a
                // single row (100, 98, 5).
                allDataSet = allDataSet.groupBy(groupDims.split(",")).sum("periodstandardcost").sum("standardcost").sum("sub_adjustamt").finish();

                ArrayList<Input> inputList = new ArrayList<>();
                inputList.add(new DataSetInput(allDataSet, allDataSet.getRowMeta()));
                // The local DataSet is wrapped as an AlgoX input so it can be joined with
                // qtyZeroDimsDx inside the session.
                DataSetX dataSetX = session.fromInput(inputList.toArray(new Input[0]));
                // The join matches on the allocation dimensions only, not on cost element.
                // Selecting the left side's field names keeps the aggregated schema that
                // DealStandCostDiffFunction is built with.
                JoinDataSetX dimsJoin = dataSetX.join(qtyZeroDimsDx);
                for (String field : diffAllocDims.split(",")) {
                    dimsJoin.on(field, field);
                }
                dataSetX = dimsJoin.select(dataSetX.getRowMeta().getFieldNames());

                Map<String, String> billHeadData = dataFactory.buildStdHeadData(param, paramEntry, matIds);
                // The bill type comes from the app parameter for the entry's calculation
                // organization. Failing that, it is looked up by number in bos_billtype. If both
                // return null, billType1.getLong throws and the catch wraps it.
                DynamicObject billType1 = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", paramEntry.getCalOrgId(), 0L,
                    "costsumbilltype");
                if (billType1 == null) {
                    QFilter q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
                    billType1 = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray());
                }
                DealStandCostDiffFunction standCostDiffFunction = new DealStandCostDiffFunction(dataSetX.getRowMeta(),
                    paramEntry.getEndDate(), paramEntry.getPeriodId(), billHeadData, diffAllocDims, billType1.getLong("id"), balCompress);
                // Grouping on the allocation dimensions alone lets one reduceGroup call see every
                // cost-element row of a dimension combination.
                dataSetX = dataSetX.groupBy(diffAllocDims.split(",")).reduceGroup(standCostDiffFunction);
                DataSetOutput resultSet = new DataSetOutput(DealStandCostDiffFunction.targetRowMeta);
                dataSetX.output(resultSet);
                // The output id is taken before commit. The data is only readable through
                // session.readDataSet after commit has run the job, which is bounded to 60
                // minutes.
                String stdId = resultSet.getId();
                session.commit(60, TimeUnit.MINUTES);

                DataSet dataSet = session.readDataSet(stdId);
                Set<Long> stdCostDiffBillIds = new HashSet<>(16);
                // Each output row carries a stdId, and the set removes duplicate ids across rows.
                for (Row row : dataSet) {
                    stdCostDiffBillIds.add(row.getLong("stdId"));
                }

                long endTime = System.currentTimeMillis();
                logger.info("task's-currBatch:" + batchInfo + ":StandCostDiffTask AlgoX计算:" + (endTime - startTime) + "ms");

                /* 更新余额 */
                startTime = System.currentTimeMillis();
                // "false" sends bills to the audit white list and "true" sends them to the
                // grouping service. Null or any other value does neither.
                String isGroupDiffBill = CalDbParamServiceHelper.getString("isgroupdiffbill", null);// 是否启用差异单合并
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("createtype", "W");
                // Ids go in chunks of 1000, so 2500 ids make calls of 1000, 1000 and 500.
                Lists.partition(Lists.newArrayList(stdCostDiffBillIds), 1000).forEach(list -> {
                    new BalanceInvokeHelper().updateBalance("cal_stdcostdiffbill", list, "updatebal", BalanceSourceEnum.DIFF_ALLOC);
                    if ("false".equals(isGroupDiffBill)) {
                        WhiteListHelper.writeWhiteList("cal_stdcostdiffbill", list, "audit");
                    }
                });
                endTime = System.currentTimeMillis();
                logger.info("task's-currBatch:" + batchInfo + ":StandCostDiffTask updatebal:" + (endTime - startTime) + "ms");

                startTime = System.currentTimeMillis();
                // The grouping service is called once with all bill ids of this entry, and only
                // when there is at least one.
                if ("true".equals(isGroupDiffBill) && !stdCostDiffBillIds.isEmpty()) {
                    Map<String, Set<Long>> diffBillEntryIdMap = new HashMap<>(16);
                    diffBillEntryIdMap.put("diffbillid", stdCostDiffBillIds);
                    DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupDiffBillService", "createDiffGroupBill",
                        new Object[] {diffBillEntryIdMap});
                }
                endTime = System.currentTimeMillis();
                logger.info("task's-currBatch:" + batchInfo + ":StandCostDiffTask CalGroupDiffBillService:" + (endTime - startTime) + "ms");
            }
            // The status is written once, after every entity entry has been processed without an
            // exception.
            DB.execute(CommonUtils.getCalDBRouteKey(), "update t_cal_taskparam set fstatus = 'B' where fid = ?", new Object[] {paramId});
            logger.info("task's-currBatch:" + batchInfo + ":StandCostDiffTask end");
        } catch (Throwable e) {
            logger.error("标准成本调差后台任务异常, " + "batchInfo:" + batchInfo, e);
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new KDException(e, new ErrorCode("StandCostDiffTask", "标准成本调差后台任务异常"));
        }
    }
}
