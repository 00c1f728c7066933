/*
 * Group reduce step that turns the cost-record entry rows of one group into batched SQL updates,
 * and emits no output rows. Each row is sorted by bill type, the cost account's cost type and the
 * failure type. It then feeds either the material cost lists, which update the detail and entry
 * tables, or the internal settle price list, or nothing at all. Only after the whole group has
 * been read does it open a sharding hint over the group's head ids. Inside that hint it runs each
 * non-empty batch in turn: detail costs, then entry costs, then settle prices.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.helper.CostRecCalParamHelper;
import kd.fi.calx.algox.util.CommonUtils;

@SuppressWarnings("all")
public class ProfitCenterFailUpdateReduceFunction extends GroupReduceFunction {

	  private static final long serialVersionUID = 1L;
	  /**
	   * Layout of the incoming rows, used to find field indexes by name; it is also handed back
	   * unchanged as the result meta.
	   */
	  private RowMeta rowMeta;
	  /**
	   * When true, rows feed only settle price updates; when false, only IN bills whose cost type
	   * is C write anything, and they write material costs.
	   */
	  private boolean updateintersettle = false;
	  /**
	   * Amount scale per cost account id; accounts missing from the map get scale 10.
	   */
	  private Map<Long, Integer> costaccountAmtPrecisionMap;
	  /**
	   * Cost type code per cost account id; only "C" and "A" lead to updates, and any other or
	   * missing code leaves the row untouched.
	   */
	  private Map<Long,String> costaccountAccCosttypeMap;
	  /**
	   * Bound to fcostsubelementid, so the detail update changes only this element's detail row of
	   * each entry.
	   */
	  private Long matEleId;

	  public ProfitCenterFailUpdateReduceFunction(RowMeta rowMeta, boolean updateintersettle, Map<Long, Integer> costaccountAmtPrecisionMap,Map<Long,String> costaccountAccCosttypeMap,Long matEleId)
	  {
	    this.rowMeta = rowMeta;
	    this.updateintersettle = updateintersettle;
	    this.costaccountAmtPrecisionMap = costaccountAmtPrecisionMap;
		this.costaccountAccCosttypeMap = costaccountAccCosttypeMap;
	    this.matEleId = matEleId;
	  }

	  public RowMeta getResultRowMeta()
	  {
	    return this.rowMeta;
	  }

	  /**
	   * Reads every row before touching the database so that each table gets one batch per group;
	   * the collector is never written to.
	   */
	  public void reduce(Iterable<RowX> iterable, Collector collector)
	  {
	    Iterator<RowX> iterator = iterable.iterator();
	    // Field indexes are resolved once per group instead of once per row.
	    int calbilltypeIndex = this.rowMeta.getFieldIndex("calbilltype");
	    int costaccountIndex = this.rowMeta.getFieldIndex("costaccount");
	    int baseqtyIndex = this.rowMeta.getFieldIndex("baseqty");
	    int entryidIndex = this.rowMeta.getFieldIndex("entryid");
	    int idIndex = this.rowMeta.getFieldIndex("id");
	    int nfailuetypeIndex = this.rowMeta.getFieldIndex("nfailuetype");
	    int calparamstrIndex = this.rowMeta.getFieldIndex("calparamstr");
	    int failueunitactualcostIndex = this.rowMeta.getFieldIndex("failueunitactualcost");
	    int failueactualcostIndex = this.rowMeta.getFieldIndex("failueactualcost");
	    int failuebaseqtyIndex = this.rowMeta.getFieldIndex("failuebaseqty");

	    List<Object[]> updateTransInDetailCostParams = new ArrayList(16);
	    List<Object[]> updateTransInEntryCostParams = new ArrayList(16);
	    List<Object[]> updateTransInEntrySettleParams = new ArrayList(16);

	    Set<Long> headIds = new HashSet(16);

	    while (iterator.hasNext()) {
	      RowX currentRowX = (RowX)iterator.next();
	      // Null unit cost and null base quantity count as zero, so the multiplications below
	      // still run.
	      BigDecimal failueunitactualcost = currentRowX.getBigDecimal(failueunitactualcostIndex);
	      if (null == failueunitactualcost) {
	        failueunitactualcost = BigDecimal.ZERO;
	      }
	      String calbilltype = currentRowX.getString(calbilltypeIndex);
	      BigDecimal baseqty = currentRowX.getBigDecimal(baseqtyIndex);

	      if (null == baseqty) {
	        baseqty = BigDecimal.ZERO;
	      }
	      Long entryid = currentRowX.getLong(entryidIndex);
	      Long id = currentRowX.getLong(idIndex);
	      // Head ids for the sharding hint; the set drops duplicates from entries that share a
	      // head.
	      headIds.add(id);

	      Integer nfailuetype = currentRowX.getInteger(nfailuetypeIndex);

	      Long costaccount = currentRowX.getLong(costaccountIndex);
			int amtprecision = 10;
			if (this.costaccountAmtPrecisionMap.containsKey(costaccount)) {
				amtprecision = ((Integer) this.costaccountAmtPrecisionMap.get(costaccount)).intValue();
			}
		  //核算维度成本类型判断
		  String accountcosttype = null;
		  if (this.costaccountAccCosttypeMap.containsKey(costaccount)){
			  accountcosttype = (String)this.costaccountAccCosttypeMap.get(costaccount);
		  }
	      if ("IN".equals(calbilltype)){
			  if ("C".equals(accountcosttype)){ // 材料

				  // Example: unit cost 2.345 times quantity 3 is 7.035, which rounds half-up at
				  // precision 2 to 7.04.
				  BigDecimal localsettleamount = failueunitactualcost.multiply(baseqty).setScale(amtprecision, RoundingMode.HALF_UP);
				  if (this.updateintersettle) {
					  if (nfailuetype.intValue() == 1)
						  updateTransInEntrySettleParams.add(new Object[]{failueunitactualcost, localsettleamount, entryid});
					  // In settle mode every C row on an IN bill skips the material cost updates
					  // below, whatever its failure type.
					  continue;
				  }

				  // Parameter order matches the detail SQL placeholders: unit cost, amount, entry
				  // id, element id.
				  updateTransInDetailCostParams.add(new Object[]{failueunitactualcost, localsettleamount, entryid, this.matEleId});

				  // The same unit cost and amount fill both the actual and the material columns of
				  // the entry row.
				  updateTransInEntryCostParams.add(new Object[]{failueunitactualcost, localsettleamount, failueunitactualcost, localsettleamount, entryid});

			  }else if ("A".equals(accountcosttype)){
				  if (this.updateintersettle) {
					  if (nfailuetype.intValue() == 1){
						  // The unit cost goes into both the settle price slot and the settle
						  // amount slot.
						  updateTransInEntrySettleParams.add(new Object[]{failueunitactualcost, failueunitactualcost, entryid});
					  }else if (nfailuetype.intValue() == 3){ // 利润中心该字段存的是【内部结算价计算参数】

						  // Only a non-empty parameter string is parsed; if it is empty or yields
						  // no values, the row adds no update.
						  String calparamstr = currentRowX.getString(calparamstrIndex);

						  if (!StringUtils.isEmpty(calparamstr)) {
							  // Values are parsed against this ordered name list, and ratio and
							  // fixedprice are later picked from them by name.
							  List<Object> paramProValuesList = CostRecCalParamHelper.getParamProValuesList("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype",calparamstr);
							  if (!paramProValuesList.isEmpty()) {
								  BigDecimal addRatio = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "ratio");
								  // A missing ratio or fixed price counts as zero, so that part
								  // leaves the price unchanged.
								  if (null == addRatio) {
									  addRatio = BigDecimal.ZERO;
								  }

								  BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramProValuesList, "fixedprice");
								  if (null == addFixedPrice) {
									  addFixedPrice = BigDecimal.ZERO;
								  }

								  BigDecimal failueactualcost = currentRowX.getBigDecimal(failueactualcostIndex);
								  BigDecimal failuebaseqty = currentRowX.getBigDecimal(failuebaseqtyIndex);
								  // The unit cost is recomputed as total failure cost over failure
								  // quantity at scale 10, e.g. 100 over 8 gives 12.5; a null or
								  // zero quantity keeps the row's unit cost.
								  if (failuebaseqty != null && failuebaseqty.compareTo(BigDecimal.ZERO) != 0) {
									  failueunitactualcost = failueactualcost.divide(failuebaseqty, 10, RoundingMode.HALF_UP);
								  }
								  // 内部结算价=原内部结算价*(1+结算价差调整比例)+结算价差调整固定价格
								  BigDecimal innerSettlePrice = failueunitactualcost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP))).setScale(10, RoundingMode.HALF_UP).add(addFixedPrice);
								  // The ratio is a percent. Example: unit 12.5 with ratio 8 and
								  // fixed price 0.3 gives 12.5 × 1.08 + 0.3 = 13.8, and base
								  // quantity 4 gives an amount of 55.2 before scaling to the
								  // account precision.
								  BigDecimal innerSettleAmt = baseqty.multiply(innerSettlePrice).setScale(amtprecision, RoundingMode.HALF_UP);
								  updateTransInEntrySettleParams.add(new Object[]{innerSettlePrice, innerSettleAmt, entryid});
							  }
						  }
					  }
				  }
			  }
		  }else {
			  // Outside IN bills only settle mode writes anything, and here failure type 2, not 3,
			  // carries the parameter string.
			  if (this.updateintersettle) {
				  if ("C".equals(accountcosttype)||"A".equals(accountcosttype)){
					  if (nfailuetype.intValue() == 1){
						  updateTransInEntrySettleParams.add(new Object[]{failueunitactualcost, failueunitactualcost, entryid});
					  }else if (nfailuetype.intValue() == 2){ // 利润中心该字段存的是【内部结算价计算参数】
						  String calparamstr = currentRowX.getString(calparamstrIndex);
						  if (!StringUtils.isEmpty(calparamstr)) {
							  // Same pricing as in the IN branch, except that the values come from
							  // getParamOrgValuesList.
							  List<Object> paramOrgValuesList = CostRecCalParamHelper.getParamOrgValuesList("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", calparamstr);
							  if (!paramOrgValuesList.isEmpty()) {
								  BigDecimal addRatio = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramOrgValuesList, "ratio");
								  if (null == addRatio) {
									  addRatio = BigDecimal.ZERO;
								  }

								  BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramOrgValuesList, "fixedprice");
								  if (null == addFixedPrice) {
									  addFixedPrice = BigDecimal.ZERO;
								  }

								  BigDecimal failueactualcost = currentRowX.getBigDecimal(failueactualcostIndex);
								  BigDecimal failuebaseqty = currentRowX.getBigDecimal(failuebaseqtyIndex);
								  if (failuebaseqty != null && failuebaseqty.compareTo(BigDecimal.ZERO) != 0) {
									  failueunitactualcost = failueactualcost.divide(failuebaseqty, 10, RoundingMode.HALF_UP);
								  }
								  // 内部结算价=原内部结算价*(1+结算价差调整比例)+结算价差调整固定价格
								  BigDecimal innerSettlePrice = failueunitactualcost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_UP))).setScale(10, RoundingMode.HALF_UP).add(addFixedPrice);
								  // The amount uses the account precision, while the price keeps
								  // scale 10.
								  BigDecimal innerSettleAmt = baseqty.multiply(innerSettlePrice).setScale(amtprecision, RoundingMode.HALF_UP);
								  updateTransInEntrySettleParams.add(new Object[]{innerSettlePrice, innerSettleAmt, entryid});
							  }
						  }
					  }
				  }
			  }
		  }

	    }

	    // Registers the group's head ids as an in-range filter on fid for t_cal_calcostrecord
	    // while the batches below run.
	    ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
	      new HintCondition[] { new HintCondition("fid", FilterType.in_range, headIds) });
	    // Holds the batch error so that a failure while closing the hint is attached to it as
	    // suppressed instead of replacing it.
	    Throwable primaryError = null; 
	    try {
	    // Each batch runs only when its list is non-empty, so no empty batch is sent.
	    if (!updateTransInDetailCostParams.isEmpty()) {
	      String updateCostRecordDetailSql = " update t_cal_costrecord_detail set funitactualcost = ?,factualcost = ? where fentryid = ? and fcostsubelementid=? ";

	      DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordDetailSql, updateTransInDetailCostParams);
	    }

	    if (!updateTransInEntryCostParams.isEmpty()) {
	      String updateCostRecordEntrySql = " update t_cal_calcostrecordentry set funitactualcost = ?,factualcost = ?,funitmaterialcost = ?,fmaterialcost = ? where fentryid = ? "; 

	      DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateCostRecordEntrySql, updateTransInEntryCostParams);
	    }

	    if (!updateTransInEntrySettleParams.isEmpty()) {
	      // The entry cost list is filled only when updateintersettle is false and this list only
	      // when it is true, so at most one of the two entry table batches runs for a group.
	      String updatesql = "update t_cal_calcostrecordentry set fintersettleprice = ?,flocalsettleamount = ? where fentryid = ?"; 
	      DB.executeBatch(CommonUtils.getCalDBRouteKey(), updatesql, updateTransInEntrySettleParams);
	    }
	    } catch (Throwable caughtError)
	    {
	      primaryError = caughtError; throw caughtError;
	    } finally {
	      // Closes the hint whether or not the updates succeeded.
	      if (ctx != null) if (primaryError != null) try { ctx.close(); } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else ctx.close(); 
	    }
	  }
	}
