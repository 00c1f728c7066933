/*
 * Settles outbound cost for rows whose group cost is worked out before their own cost is
 * determined. calculateOut marks source rows as group-cost calculated. Destination rows that
 * already have a group cost are marked as group-cost specified and recorded at once. Other
 * destination rows are queued in tempInGroupRow. beforeEndCalculated sorts that queue, swaps each
 * row for its grouped row, runs afterCalcGroupCost, then records rows that now have a group cost
 * and logs those that are still unresolved.
 */
package kd.fi.calx.algox.accounttype;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;

/**
 * @Description: 处理在计算组成本时，还没确定成本，而是计算出分组成本的场景；
 */
public class StandardCostCal4GroupCostAT extends AbstractAccountType {

	private final static Log logger = LogFactory.getLog(StandardCostCal4GroupCostAT.class);

	private static final long serialVersionUID = 3420303229806377479L;

	Map<Long, Set<LocalRow>>  billIdEntryIdsMap=new HashMap<>(16);

	public StandardCostCal4GroupCostAT(AccountTypeContext ctx, DataSet dataSet, int runningMode)
	{
		super(ctx, dataSet, runningMode);
	}

	@Override
	protected void afterCalculated()
	{
		super.afterCalculated();
	}

	@Override
	protected void calculateOut(LocalRow row) {
		// A source row only flags that its group cost is available, so destination rows checked
		// later in the same pass can take it.
		if (row.isSrcBill())
		{
			row.setGroupCostCalculated(true);
		}

		if (row.isDestBill())
		{
			//如果已经确定了成本（重新设置来源类型 分组成本回写无法处理来源指定）
			if (row.isCostDetermined())
			{
				//重新核算  来源回写成
				if(2 == getRunningMode() ){
					// Only in running mode 2 is the source type re-derived, from the last type in
					// the stored cost price source; the row is queued in every mode.
					row.setCostpriceSourceType(CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
				}
				//重新核算设置
				tempInGroupRow.add(row);
			}
			else
			{
				// With no determined cost, a row whose group cost is already known is settled
				// here; otherwise it waits for beforeEndCalculated.
				if (row.isGroupCostCalculated())
				{
					//分组对照回写组成本。
					row.setCostpriceSourceType(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
					//记录成本信息
					addCostUpdateInfo(row);
				}
				else
				{
					tempInGroupRow.add(row);
				}
			}

		}
	}
	@Override
	protected String[] getOrderByField(){

		// Parameter value "A" orders first by business date and leaves out "id"; any other value,
		// null included, orders by audit date and puts "id" before "entryid".
		String orderModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCMOVE_ORDER_MODEL,null);
		if("A".equals(orderModel)){
			return new String[] { "bizdate", "auditdate", "bizbillentryid",
					"queuetype desc","entryid","grouptype desc"  };
		}
		return new String[]{ "auditdate", "bizbillentryid","queuetype desc","id",
				"entryid", "grouptype desc" };
	}

	@Override
	protected  void beforeEndCalculated(){

		tempInGroupRow.sort(new Comparator<LocalRow>()
		{
			@Override
			public int compare(LocalRow row1, LocalRow row2)
			{
				// Ordering is business date ascending, then audit time ascending, then queue type
				// descending (negated compareTo); equal queue types compare as 0.
				if (row1.getBizDate().equals(row2.getBizDate()))
				{
					if (row1.getAuditTime().equals(row2.getAuditTime()))
					{
						if (row1.getQueuetype() !=null && row2.getQueuetype() != null)
						{
							return 0 - row1.getQueuetype().compareTo(row2.getQueuetype());
						}
						else
						{
							// Null queue types are only detected when both dates tie; the message
							// names the bill of row1 if its queue type is null, else the bill of
							// row2.
							String billno = row1.getQueuetype() == null
									? row1.getBillnumber() : row2.getBillnumber();
							String msg = String.format(
									ResManager.loadKDString("核算成本记录“%1$s”中，存在序列类型为空的分录，计算终止。",
											"WeightedAvgAT_6", "fi-calx-algox"),
									billno);
							throw new KDBizException(msg);
						}
					}
					return row1.getAuditTime().compareTo(row2.getAuditTime());
				}
				return row1.getBizDate().compareTo(row2.getBizDate());
			}
		});
		List<LocalRow> rows=new ArrayList<>(16);
		for(LocalRow row:tempInGroupRow){
			// The queued row is replaced by the grouped row for the same entry id, so the later
			// steps read the state the group calculation wrote.
			row = getGroupedRow(row.getEntryId());
			rows.add(row);
		}

		afterCalcGroupCost(rows);
		List<LocalRow> costNotDeterminedRows = new ArrayList<>(16);

		for(LocalRow row:rows){
			// Only rows with a group cost but no determined cost get their source set by group,
			// honouring enableCoverdesigoutcost; unpriced, undetermined rows are just logged.
			if (row.isGroupCostCalculated() && !row.isCostDetermined())
			{
				CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
				//记录成本信息
				addCostUpdateInfo(row);
			}else if (!row.isCostDetermined() && !row.isPriced()) {
				costNotDeterminedRows.add(row);
			}
		}
		if(!costNotDeterminedRows.isEmpty()) {
			Map<Long,String> entryIdBillNoMap = new HashMap<>(16);
			costNotDeterminedRows.forEach(o -> {
				// A repeated entry id keeps the last bill number put for it.
				String s = entryIdBillNoMap.put(o.getEntryId(), o.getBillnumber());
			});
			DiffAllocHelper.writeLog(logger,"StandardCostCal4GroupCostAT-costNotDeterminedRows==>{}",entryIdBillNoMap);
		}

	}
}
