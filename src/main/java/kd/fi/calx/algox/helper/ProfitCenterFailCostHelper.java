/*
 * Recomputes negative-cost results for profit-center supply relations and writes them back to the
 * supplying side's normal cost records. It first asks the profit-center service whether any
 * calculation org in the range has profit centers enabled, and does nothing otherwise. When one
 * does, it builds an AlgoX job. Normal cost-record entries for each range are read and linked to a
 * negative-cost entry by ProfitCenterFailDataMapFunction. Unlinked rows are dropped, and the rest
 * are left-joined to negative-cost entries. Rows are then grouped per entry and handed to
 * ProfitCenterFailUpdateReduceFunction together with per-account precision and cost-type maps. The
 * session is committed and its output dataset read back.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.function.ProfitCenterFailDataMapFunction;
import kd.fi.calx.algox.function.ProfitCenterFailUpdateReduceFunction;

/**
 *  利润中心供应关系 - 负成本成本重算
 */
public class ProfitCenterFailCostHelper {
	
	/**
	 * 负成本核算成本回写供出方正常记录
	 * @param holder 核算范围
	 * @param updateintersettle 是否更新内部交易建立的记录
	 */
	public static void calProfitCenterFailCost(CalOutDataRangeHolder holder,boolean updateintersettle) {
		// Collects the ids in one pass over the ranges. The org list may hold duplicates; the cost
		// account set does not.
		List<Long> calorgIds = new ArrayList<Long>(16);
		Set<Long> costAccountIds = new HashSet<Long>(16);
		for(CalOutDataRangeHolder.CalOutRange calOutRange : holder.getCalOutRangeList()) {
			calorgIds.add(calOutRange.getCalOrgId());
			costAccountIds.add(calOutRange.getCostAccountId());
		}
		//是否启用了利润中心
		boolean isFailProfitCenter = false;
		if(!calorgIds.isEmpty()) {
			//判断核算组织是否启用了利润中心
			try {
				// The service returns org id → enabled. A single enabled org is enough to process
				// the whole holder.
				Map<Long,Boolean> orgIdProfitCenterMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService("fi", "cal", "ProfitCenterService", "batchEnableProfitCenter",
							new Object[] { calorgIds });
				if(orgIdProfitCenterMap != null && !orgIdProfitCenterMap.isEmpty()) {
					for(Map.Entry<Long, Boolean> entry : orgIdProfitCenterMap.entrySet()) {
						//判断利润中心是否启用
						if(entry.getValue()) {
							isFailProfitCenter = true;
							break;
						}
					}
				}
			} catch (Throwable e) {
				// Any failure of the service call, including the cast of its result, is turned
				// into a localized business exception.
				String msg = ResManager.loadKDString("调用服务ProfitCenterService的方法batchEnableProfitCenter,batchEnableCalProfitCenter失败。","ProfitCenterRecordCostHandle_1",
						"fi-cal-business", new Object[0]);
				throw new KDBizException(msg);
			}
		}
		//启用了利润中心
		if(isFailProfitCenter) {
			JobSession session = AlgoX.createSession(ProfitCenterFailCostHelper.class.getName());
			
			// Both maps are keyed by cost account id and passed to the reduce function: amount
			// precision comes from the calculation policy's currency, and the cost type comes from
			// the account itself.
			Map<Long,Integer> costaccountAmtPrecisionMap = new HashMap<Long,Integer>(16);//成本核算体系金额精度
			Map<Long,String> costaccountAccCosttypeMap = new HashMap<Long,String>(16);//成本核算体系核算方式
			//获取成本核算体系
			if(!costAccountIds.isEmpty()) {
				QFilter costaccountfilter = new QFilter("id","in",costAccountIds);
				DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(ProfitCenterFailCostHelper.class.getName(), "cal_bd_costaccount", "id,calpolicy.currency.amtprecision as amtprecision,accountcosttype",
						costaccountfilter.toArray(), null);
				for(Row account : costaccountDataSet) {
					costaccountAmtPrecisionMap.put(account.getLong("id"), account.getInteger("amtprecision"));
					costaccountAccCosttypeMap.put(account.getLong("id"), account.getString("accountcosttype"));
				}
			}
			//查找参与核算的业务
			Set<Long> calInvSchemeIds = new HashSet<Long>(16);
			Set<Long> calInvTypeIds = new HashSet<Long>(16);
			//材料费用
			Long matEleId = CostElementHelper.getDefMatEleId4MatWf();
			//参与核算的库存业务方案
			try (DataSet invSchemeDS = QueryServiceHelper.queryDataSet(ProfitCenterFailCostHelper.class.getName(), "im_invscheme", "id",
					new QFilter("isforwardamount", "=", true).toArray(), null)) {
				for(Row row : invSchemeDS) {
					calInvSchemeIds.add(row.getLong("id"));
				}
			}
			//参与核算的库存业务类型
			try (DataSet invTypeDS = QueryServiceHelper.queryDataSet(ProfitCenterFailCostHelper.class.getName(), "bd_invtype", "id",
					new QFilter("isforwardamount", "=", true).toArray(), null)) {
				for(Row row : invTypeDS) {
					calInvTypeIds.add(row.getLong("id"));
				}
			}
			//不更新余额表的业务类型
			Set<Long> notUpdateBalBizTypeIds = CommonSettingHelper.getNotUpdBalBizType();
            //查询正常记录
			ArrayList<Input> inputList = new ArrayList<Input>();
			//负成本记录
			ArrayList<Input> failueInputList = new ArrayList<Input>();
			//过滤正常数据
	        QFilter commonQf = new QFilter("billstatus","=","C");
	        commonQf.and("isinitbill","=",Boolean.FALSE);//非期初单据
	        commonQf.and("issplitcreate","=",Boolean.FALSE);//非拆分自动生成
	        commonQf.and("invscheme","in" , calInvSchemeIds );//库存业务方案
	        commonQf.and("entry.invtype","in" , calInvTypeIds );//库存业务类型
	        // The biztype exclusion is added only when the set is non-empty.
	        if(notUpdateBalBizTypeIds != null && !notUpdateBalBizTypeIds.isEmpty()) {
	        	commonQf.and("biztype","not in", notUpdateBalBizTypeIds );//排除不更新余额的业务类型
	        }
	        //核算范围数据
	        String norDataStr = "costaccount,entry.material as material,id,calbilltype,entry.id as entryid,"+
			        	"entry.calparamstr as calparamstr,entry.baseqty as baseqty, 0 as nfailueentryid, 0 as nfailuetype";
			//利润中心负成本数据
			String faliueDataStr = "entry.material as failuematerial,entry.id as failueentryid,entry.unitactualcost as failueunitactualcost"
					+ ",entry.actualcost as failueactualcost,entry.baseqty as failuebaseqty";
			//构造RowMeta
			RowMeta norDataMeta = ORM.create().createRowMeta("cal_costrecord", norDataStr);
			//计算关联字段
			norDataMeta.getField("nfailueentryid").setDataType(DataType.LongType);
			norDataMeta.getField("nfailuetype").setDataType(DataType.IntegerType);
			for(CalOutDataRangeHolder.CalOutRange calOutRange : holder.getCalOutRangeList()) {
				QFilter filter4 = null;
		        //需要计算以后期间
		        if(holder.isNeedCalculatedLater()){
		        	//期间≥成本会计期间
		        	filter4 = new QFilter("period.id",">=",calOutRange.getPeriodId());  
		        	//单据日期≥开始日期
		        	filter4.and("bookdate",">=",calOutRange.getStartDate());
		        }else{
		        	//期间＝成本会计期间
		        	filter4 = new QFilter("period.id","=",calOutRange.getPeriodId());  
		        	//单据日期≥开始日期
		        	filter4.and("bookdate",">=",calOutRange.getStartDate());
		        	//单据日期≤结束日期
		        	filter4.and("bookdate","<=",calOutRange.getEndDate());
		        }
		        filter4.and("costaccount.id","=",calOutRange.getCostAccountId());  
		        //核算范围ID
		        filter4.and("entry.calrange","=",calOutRange.getCalRangeId()); 
		        filter4.and(commonQf);
		        //不限制物料，直接添加
				if(calOutRange.isAllMaterial()) {
					inputList.add(new OrmInput(ProfitCenterFailCostHelper.class.getName(), "cal_costrecord",
							norDataStr,filter4.toArray(),norDataMeta));
					
					// The negative-cost side uses only the common conditions, with no period, cost
					// account or range limit. The join on entry id later keeps only the entries
					// actually referenced.
					failueInputList.add(new OrmInput(ProfitCenterFailCostHelper.class.getName(), "cal_costrecord",
							faliueDataStr,commonQf.toArray()));
				}else {
					//需要限制物料  需要根据物料集合分批
					for(Set<Object> materialIds : calOutRange.getMaterialSetList()) {
						// Each material batch gets its own copied filter, so filter4 keeps no
						// material condition for the next batch.
						Set<Object> matIds = new HashSet<Object>(128);
						matIds.addAll(materialIds);
						QFilter mFilter = filter4.copy();
						mFilter.and("entry.material.id","in",matIds);
						inputList.add(new OrmInput(ProfitCenterFailCostHelper.class.getName(), "cal_costrecord",
								norDataStr,mFilter.toArray(),norDataMeta));
						
						QFilter profitCentetFilter = new QFilter("entry.material.id","in",matIds);
						profitCentetFilter.and(commonQf);
						failueInputList.add(new OrmInput(ProfitCenterFailCostHelper.class.getName(), "cal_costrecord",
								faliueDataStr,profitCentetFilter.toArray()));
					}
				}
			}
			
			//正常数据
			DataSetX nomalDataSetx = session.fromInput(inputList.toArray(new Input[inputList.size()]));
			//填充负成本分录ID，过滤无关联的记录
			nomalDataSetx = nomalDataSetx.map( new ProfitCenterFailDataMapFunction(nomalDataSetx.getRowMeta()));
			// Keeps only normal rows the map function could link to a negative-cost entry.
			nomalDataSetx = nomalDataSetx.filter("nfailueentryid != 0");
			//负成本数据
			DataSetX failueDataSetx = session.fromInput(failueInputList.toArray(new Input[failueInputList.size()]));
			//关联
			DataSetX allnomalDataSetx = nomalDataSetx.leftJoin(failueDataSetx).on("nfailueentryid", "failueentryid")
					.select(nomalDataSetx.getRowMeta().getFieldNames(), new String[] {"failueunitactualcost","failueactualcost","failuebaseqty"});
			//按分录分组后回写
			allnomalDataSetx = allnomalDataSetx.groupBy(new String[] { "entryid" }).reduceGroup( new ProfitCenterFailUpdateReduceFunction(allnomalDataSetx.getRowMeta(),updateintersettle,costaccountAmtPrecisionMap,costaccountAccCosttypeMap,matEleId) );
			
			//输出结果
	        DataSetOutput resultSet = new DataSetOutput(allnomalDataSetx.getRowMeta());
	        allnomalDataSetx.output(resultSet);
	       
	        String resultId = resultSet.getId();
	        //执行
	        session.commit(10, TimeUnit.HOURS);
	        //读取结果
	        session.readDataSet(resultId);
		}
	}
	
}
