/*
 * Holds the settings shared by one cost-calculation run and is passed among the calculation
 * functions. Most fields are plain values set from outside through setters. The constructor is the
 * exception: it runs a query for the price schemes that are enabled for the "cal_out_calculate"
 * entity. From the price-object codes it finds, it fixes seven Boolean switches that have no
 * setters. invockCostprice4Rework groups material ids by cost account from a CalCulateOutParams.
 * It then hands them to the remote "CostPrice4CostRecordService" to update costs from cost prices
 * for price object "K". The price helper is created lazily on first use.
 */
package kd.fi.calx.algox.function;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalRange;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.balance.BalanceCalculator;
import kd.fi.calx.algox.helper.CostPrice4CalxHelper;

public class CommonInfo implements Serializable {

	private static final long serialVersionUID = 7353741132243721763L;
	/**
	 * Together with onlyWriteErrRpt, this flag controls report writing; both are only stored and
	 * returned here.
	 */
	private boolean isWriteRpt;
	private boolean onlyWriteErrRpt;
	/**
	 * Cost sub-elements keyed by their id; it has the same key and value types as the elementMap
	 * that CompleteSubElementsXFunction takes.
	 */
	private Map<Long, CostSubElement> elementMap;
	
	private ParamCache paramCache;
	private BalanceCalculator balanceCalculator;
	private Map<String, Integer> runningModeMap;
	private CostPrice4CalxHelper priceHelper;
	
	/**
	 * These Boolean switches are assigned in the constructor and never reassigned, so they are
	 * non-null after construction.
	 */
	private Boolean enableRework;
	private Boolean enableZeroPrice;
	private Boolean enableBalanceNeg;
	private Boolean enableNoSrcOutReturn;
	private Boolean enableLoopInBill;
	
	private Map<Long, CalRange> calRangeInfoMap;
	
	private Date calOutTime;
	
	private String calNumber;
	private String taskId;
	
	private List<String> calGroupCostImplClasses;
	
	private RowMeta groupInfoRowMeta;
	
	/**
	 * Defaults to false until setCostatenddateenable is called; costatenddate stays null unless it
	 * is set.
	 */
	private boolean costatenddateenable = false;
	private Date costatenddate;
	private boolean voucherdutweightedavgat = false;
	private boolean desigoutweightedavgat = false;
	private boolean coverdesigoutcost = false;
	private boolean matrix = false;
	private Boolean enableAvgNegPrice;
	
	/** 是否按核算组织汇总核算 */
	private boolean calGroupAcct = false;
	/** 按核算组织汇总核算 共享核算组织id */
	private Set<Long> groupAcctIds = new HashSet<Long>(16);
	
	/** 物料维加工费默认环节要素 */
	private Long defMatEleId4MatWf;
	
	/** 负数量 计价 */
	private Boolean enableNegQtyPrice;
	
	/** 加工费要素默认环节要素 */
	private Long defProcessEleId4MatWf;
	
	public boolean isMatrix() {
		return matrix;
	}
	
	public void setMatrix(boolean matrix) {
		this.matrix = matrix;
	}
	
	public List<String> getCalGroupCostImplClasses() {
		return calGroupCostImplClasses;
	}
	
	public void setCalGroupCostImplClasses(List<String> calGroupCostImplClasses) {
		this.calGroupCostImplClasses = calGroupCostImplClasses;
	}
	
	public Map<Long, CalRange> getCalRangeInfoMap() {
		return calRangeInfoMap;
	}
	
	public void setCalRangeInfoMap(Map<Long, CalRange> calRangeInfoMap) {
		this.calRangeInfoMap = calRangeInfoMap;
	}

	public boolean isWriteRpt() {
		return isWriteRpt;
	}

	public void setWriteRpt(boolean isWriteRpt) {
		this.isWriteRpt = isWriteRpt;
	}

	public boolean isOnlyWriteErrRpt() {
		return onlyWriteErrRpt;
	}

	public void setOnlyWriteErrRpt(boolean onlyWriteErrRpt) {
		this.onlyWriteErrRpt = onlyWriteErrRpt;
	}

	public Map<Long, CostSubElement> getElementMap() {
		return elementMap;
	}

	public void setElementMap(Map<Long, CostSubElement> elementMap) {
		this.elementMap = elementMap;
	}

	public ParamCache getParamCache() {
		return paramCache;
	}

	public void setParamCache(ParamCache paramCache) {
		this.paramCache = paramCache;
	}

	public BalanceCalculator getBalanceCalculator() {
		return balanceCalculator;
	}

	public void setBalanceCalculator(BalanceCalculator balanceCalculator) {
		this.balanceCalculator = balanceCalculator;
	}

	public Map<String, Integer> getRunningModeMap() {
		return runningModeMap;
	}

	public void setRunningModeMap(Map<String, Integer> runningModeMap) {
		this.runningModeMap = runningModeMap;
	}
	
	/**
	 * Creates the helper on the first call and returns that same instance afterwards.
	 */
	public CostPrice4CalxHelper getPriceHelper(){
		if(priceHelper == null){
			priceHelper = new CostPrice4CalxHelper();
		}
		return priceHelper;
	}
	
	/**
	 * Each construction queries the database once. Only rows with entityobject "cal_out_calculate"
	 * and enable "1" are read, and only their priceobject column is used.
	 */
	public CommonInfo(){
		QFilter priceSchemeFilter = new QFilter("entityobject", "=", "cal_out_calculate");
		priceSchemeFilter.and("enable", "=", "1");
		
		DynamicObjectCollection collection = QueryServiceHelper.query("cal_pricescheme", "id,priceobject",
				priceSchemeFilter.toArray());
		// A set is used because several schemes may share a code, and only the presence of a code
		// matters.
		Set<String> priceObjects = new HashSet<String>(16);
		for (DynamicObject object : collection) {
			priceObjects.add(object.getString("priceobject"));
		}
		
		// Each switch is true exactly when some enabled scheme carries that code. For example, the
		// codes {"K", "E"} turn on enableRework and enableZeroPrice and leave the other five
		// false.
		enableRework = priceObjects.contains("K");
		enableZeroPrice = priceObjects.contains("E");
		enableBalanceNeg = priceObjects.contains("H");
		enableNoSrcOutReturn = priceObjects.contains("I");
		
		enableLoopInBill = priceObjects.contains("D");
		enableAvgNegPrice = priceObjects.contains("L");
		enableNegQtyPrice = priceObjects.contains("M");
	}
	
	public boolean enableRework() {
		// Auto-unboxing the Boolean set in the constructor; it is non-null after construction.
		return enableRework;
	}
	
	/**
	 * Builds a map from cost account id to material ids, then calls the remote cost-price update
	 * with price object "K" on the same entity the constructor queried.
	 */
	public void invockCostprice4Rework (CalCulateOutParams param) {
		Collection<CalCulateOutParamEntry> entrys = param.getEntrys().values();
		Map<Long, Set<Long>> paramMap = new HashMap<Long, Set<Long>>(16);
		for (CalCulateOutParamEntry entry : entrys) {
			Long costaccountId = entry.getCostAccountId();
			Set<Object> materialIds = entry.getMaterialIdSet();
			
			// The account entry is created before the empty check, so an account whose entries
			// carry no materials still appears with an empty set. For example, the entries (1,
			// {"5", 7}) and (2, null) give {1: {5, 7}, 2: {}}.
			Set<Long> materialIdSet = paramMap.computeIfAbsent(costaccountId, k -> new HashSet<>(16));
			if (materialIds == null || materialIds.isEmpty()) {
				continue;
			}
			for (Object materialId : materialIds) {
				// Material ids come in as Objects and are parsed from their string form. A value
				// that is not a whole number makes Long.valueOf throw NumberFormatException.
				materialIdSet.add(Long.valueOf(materialId.toString()));
			}
		}

		Map<String, Object> commonParam = new HashMap<>(16);
		commonParam.put("priceobject", "K");
		commonParam.put("entityobject", "cal_out_calculate");
		
		// Arguments are passed positionally as the material map followed by the common parameters.
		Map<Object, Object> result = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("fi", "cal", 
				"CostPrice4CostRecordService", "updateCostFromCostPrice", new Object[]{ paramMap, commonParam });
	}
	
	public Boolean enableZeroPrice() {
		return enableZeroPrice;
	}
	
	public Boolean enableAvgNegPrice() {
		return enableAvgNegPrice;
	}
	
	public Boolean enableBalanceNeg() {
		return enableBalanceNeg;
	}
	
	public Boolean enableNoSrcOutReturn() {
		return enableNoSrcOutReturn;
	}
	
	public Boolean enableLoopInBill() {
		return enableLoopInBill;
	}
	
	public void setGroupInfoRowMeta(RowMeta rowMeta) {
		this.groupInfoRowMeta = rowMeta;
	}
	
	public RowMeta getGroupInfoRowMeta() {
		return this.groupInfoRowMeta;
	}
	
	public void setCalOutTime(Date calOutTime) {
		this.calOutTime = calOutTime;
	}
	
	public Date getCalOutTime() {
		return this.calOutTime;
	}

	public void setCalNumber(String calNumber) {
		// A value that StringUtils.isEmpty reports as empty is stored as "" instead.
		if (StringUtils.isEmpty(calNumber)) {
			calNumber = "";
		}
		this.calNumber = calNumber;
	}
	
	public String getCalNumber() {
		return this.calNumber;
	}
	
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	public String getTaskId() {
		return this.taskId;
	}
	
	public boolean isCostatenddateenable() {
		return costatenddateenable;
	}

	public void setCostatenddateenable(boolean costatenddateenable) {
		this.costatenddateenable = costatenddateenable;
	}

	public Date getCostatenddate() {
		return costatenddate;
	}

	public void setCostatenddate(Date costatenddate) {
		this.costatenddate = costatenddate;
	}

	public boolean isVoucherdutweightedavgat() {
		return voucherdutweightedavgat;
	}

	public void setVoucherdutweightedavgat(boolean voucherdutweightedavgat) {
		this.voucherdutweightedavgat = voucherdutweightedavgat;
	}

	public boolean isDesigoutweightedavgat() {
		return desigoutweightedavgat;
	}

	public void setDesigoutweightedavgat(boolean desigoutweightedavgat) {
		this.desigoutweightedavgat = desigoutweightedavgat;
	}
	
	public boolean isCoverdesigoutcost() {
		return coverdesigoutcost;
	}

	public void setCoverdesigoutcost(boolean coverdesigoutcost) {
		this.coverdesigoutcost = coverdesigoutcost;
	}

	/**
	 * Returns false until setCalGroupAcct(true) is called.
	 */
	public boolean getCalGroupAcct() {
		return calGroupAcct;
	}

	public void setCalGroupAcct(boolean calGroupAcct) {
		this.calGroupAcct = calGroupAcct;
	}

	public Set<Long> getGroupAcctIds() {
		return groupAcctIds;
	}

	public void setGroupAcctIds(Set<Long> groupAcctIds) {
		this.groupAcctIds = groupAcctIds;
	}

	public Long getDefMatEleId4MatWf() {
		return defMatEleId4MatWf;
	}

	public void setDefMatEleId4MatWf(Long defMatEleId4MatWf) {
		this.defMatEleId4MatWf = defMatEleId4MatWf;
	}
	
	public Boolean enableNegQtyPrice() {
		return enableNegQtyPrice;
	}
	
	public Long getDefProcessEleId4MatWf() {
		return defProcessEleId4MatWf;
	}

	public void setDefProcessEleId4MatWf(Long defProcessEleId4MatWf) {
		this.defProcessEleId4MatWf = defProcessEleId4MatWf;
	}
	
}
