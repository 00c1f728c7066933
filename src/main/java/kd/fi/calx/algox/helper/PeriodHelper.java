/*
 * Finds accounting periods for cost accounts. One group of methods reads a cost account's entry
 * row from cal_sysctrlentity through getSysCtrlEntity(Long), then takes its current period, start
 * period, period type, current-period end date or enabled flag from it, returning null (or false)
 * when no entry matches. Another group queries bd_period by date, by year and number, or by
 * position next to a given period within the same period type, and most of these leave out
 * adjustment periods. The rest build filter conditions and lists of year*100+number keys. The
 * class keeps no state between calls.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间帮助类
 */
public class PeriodHelper {

	/**
	 * Has no instance state; every other member is static, so this constructor serves only the
	 * default form.
	 */
	public PeriodHelper() {
		super();
	}

	/* 获取系统当前期间 */
	public static DynamicObject getCurrentPeriod(Long costAccountID) {
		// getSysCtrlEntity returns the matching entry row, not the header, so the entry-level
		// field name "currentperiod" is used directly.
		DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
		if(sysCtrl != null){
			return sysCtrl.getDynamicObject("currentperiod");
		}
		return null;
	}


	 /**
	   * 获取成本核算体系当前核算期间
	   * 
	   * @param costAccountID 成本核算体系
	   * @return
	   */
	public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountID) {
		// Result is keyed by cost account id, with the entry's current period as value.
		return getSysPeriods(costAccountID);
	}


	/**
	 * 批量查询多个成本核算体系的系统当前期间
	 * @param costAccountIdSet
	 * @return
	 */
	public static Map<Long, DynamicObject> getSysPeriods(Set<Long> costAccountIdSet) {
		// The filter selects headers that hold at least one matching entry. The loop below then
		// maps every entry of those headers, so the map can also contain cost accounts that were
		// not asked for.
		QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIdSet);
		String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount,"+
					"entry.currentperiod.begindate,entry.currentperiod.enddate,"+
					"entry.startperiod.begindate,entry.startperiod.enddate,"+
				    "entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
		DynamicObject[] sysPeriod = BusinessDataServiceHelper.load("cal_sysctrlentity",fields, new QFilter[]{filter});
		Map<Long, DynamicObject> periodMap = new HashMap<Long, DynamicObject>();
		for (DynamicObject period : sysPeriod) {
			DynamicObjectCollection entrys = period.getDynamicObjectCollection("entry");
			for (DynamicObject entryInfo : entrys) {
				long recordCostAccountID = entryInfo.getLong("costaccount.id");
				// If two entries share a cost account id, the later one wins. The value is null
				// when the entry has no current period.
				periodMap.put(recordCostAccountID, entryInfo.getDynamicObject("currentperiod"));
			}
		}
		return periodMap;
	}
	
	
	/**
	 * 获取当前核算期间类型
	 * @param costAccountID 成本核算账簿
	 * @return 核算期间类型;
	 */
	public static DynamicObject getCurrentPeriodType(Long costAccountID) {
		DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
		if(sysCtrl != null){
			// The period type is reached through the entry's calculation policy, not stored on the
			// entry itself.
			return sysCtrl.getDynamicObject("calpolicy.periodtype");
		}
		return null;
	}

	public static Date getCurrentPeriodenddate(Long costAccountID) {
		DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
		if(sysCtrl != null){
			// Reads the end date through the loaded current-period reference, which is why the
			// field list in getSysCtrlEntity includes entry.currentperiod.enddate.
			return sysCtrl.getDate("currentperiod.enddate");
		}
		return null;
	}

	/**
	 * 根据日期获取成本核算体系对应期间类型下的期间, 默认查找字段为id,name,number,begindate,enddate
	 * </br>如果此期间存在， 则返回对应期间, 反之, 返回null
	 * @param date Date,日期值;
	 * @param costAccountID Long, 成本核算体系id
	 * @return DynamicObject;
	 */
	public static DynamicObject getPeriodByDate(Date date, Long costAccountID) {
		// Takes the period type from the cost account's calculation policy. It then delegates with
		// a null field list, so the default fields are returned.
		QFilter filter = new QFilter("id", "=", costAccountID);
		String fields = "calpolicy,calpolicy.periodtype";
		DynamicObject value =  QueryServiceHelper.queryOne("cal_bd_costaccount",fields,new QFilter[]{filter});
		return getPeriodByDate(date, null, value.getLong("calpolicy.periodtype"));
	}
	/**
	 * 比较期间(period1,period2)
	 * @param period1 期间1
	 * @param period2 期间2
	 * @return 比较结果 -1 period1在period2前、0 period1和period2起止日期相同、其余返回1
	 */
	public static int compare2period(DynamicObject period1,DynamicObject period2) {
		// The default is 1, so periods that overlap without matching exactly also give 1. Example:
		// period1 with dates 1–31 and period2 with dates 32–59 (same month axis) fail the first
		// two tests, then period1's end is before period2's begin, so the result is -1.
		int result = 1;
		if(period1.get("begindate").equals(period2.get("begindate"))&&period1.get("enddate").equals(period2.get("enddate"))) {
			result = 0;
		}else if(period1.getDate("begindate").after(period2.getDate("enddate"))||period1.get("begindate").equals(period2.get("enddate"))){
			result = 1;
		}else if(period1.getDate("enddate").before(period2.getDate("begindate"))||period1.get("enddate").equals(period2.get("begindate"))){
			result = -1;
		}
		return result;
	}
	/**
	 * 根据日期获取对应日期的期间, 默认查找字段为id,name,number,begindate,enddate
	 * </br>如果此期间存在， 则返回对应期间, 反之, 返回null
	 * @param date Date,日期值;
	 * @param selectField String, 查询字段
	 * @param periodType long, 核算期间类型id
	 * @return DynamicObject;
	 */
	public static DynamicObject getPeriodByDate(Date date, String selectField, long periodType) {

		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate";
		}
		// The date must fall inside the period with both ends included. Adjustment periods are
		// excluded, so a date is matched only to a normal period.
		QFilter f = new QFilter("beginDate", "<=", date);
		QFilter g = new QFilter("enddate", ">=", date);
		QFilter t = new QFilter("periodtype", "=", periodType);
		QFilter q = new QFilter("isadjustperiod", "=", false);
		
		return QueryServiceHelper.queryOne("bd_period", selectField,
				new QFilter[] { f, g, t, q });
	}


	/**
	* 根据期间号获取期间, 默认查找字段为id,name,number,begindate,enddate
	* </br>如果此期间存在， 则返回对应期间, 反之, 返回null
	* @param year int,期间年
	* @param periodNum int, 期间号
	* @param selectField String, 需要返回对应期间的字段
	* @param periodType long, 核算期间类型
	* @return DynamicObject
	*/
	public static DynamicObject getPeriodByNumber(int year, int periodNum,
			String selectField, long periodType) {

		// Unlike getPeriodByDate, no isadjustperiod condition is added, so an adjustment period
		// with the same year and number could also match.
		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate";
		}
		QFilter f = new QFilter("periodyear", "=", year);
		QFilter g = new QFilter("periodnumber", "=", periodNum);
		QFilter t = new QFilter("periodtype", "=", periodType);

		return QueryServiceHelper
				.queryOne("bd_period", selectField, new QFilter[] { f, g, t });
	}

	/**
	 * 获取传入期间的上一个期间
	 * @param curPeriodId 当前期间
	 * @return DynamicObject  curPeriodId上一个期间
	 */
	public static DynamicObject getPreviousPeriod(Object curPeriodId){
		// A null id gives null before any load is attempted.
		if(curPeriodId == null){
			return null;
		}
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		
		// The candidates are earlier periods of the same type: the same year with a smaller
		// number, or any earlier year. The OR is applied to pfilter in place.
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		QFilter filterNum = new QFilter("periodnumber", "<", currPeriod.getInt("periodnumber"));
		QFilter pfilter = filterYear.and(filterNum);
		QFilter pYear = new QFilter("periodyear", "<", currPeriod.getInt("periodyear"));
		pfilter.or(pYear);
		QFilter q = new QFilter("isadjustperiod", "=", false);
		// Sorting by year and number descending puts the nearest earlier period first. Example:
		// for period 1 of year Y, no same-year candidate exists, so the highest-numbered normal
		// period of year Y-1 is chosen.
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter,q}, "periodyear desc, periodnumber desc");
		if(cols.size() > 0){
			// The query returned only the id, so the full period is loaded again. No earlier
			// period gives null.
			return BusinessDataServiceHelper.loadSingle(Long.valueOf(cols.get(0).getLong("id")), type);
		}
		return null;
	}
	
	
	/**
     * 获取传入期间的下一个期间
     * @param curPeriodId 当前期间
     * @return DynamicObject  curPeriodId下一个期间
     */
	 public static DynamicObject getNextPeriod(Object curPeriodId){
		if(curPeriodId == null){
			return null;
		}
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		
		
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		
		// This mirrors getPreviousPeriod with the comparisons reversed: a later number in the same
		// year, or any later year.
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		QFilter filterNum = new QFilter("periodnumber", ">", currPeriod.getInt("periodnumber"));
		QFilter pfilter = filterYear.and(filterNum);
		QFilter pYear = new QFilter("periodyear", ">", currPeriod.getInt("periodyear"));
		pfilter.or(pYear);
		
		QFilter q = new QFilter("isadjustperiod", "=", false);
		
		// An ascending sort makes the first row the closest later period. For example, after
		// period 12 of year Y it picks the lowest normal period of year Y+1.
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id", new QFilter[]{filterType, pfilter,q}, "periodyear asc, periodnumber asc");
		if(cols.size() > 0){
			return BusinessDataServiceHelper.loadSingle(Long.valueOf(cols.get(0).getLong("id")), type);
		}
		return null;
	}

	public static DynamicObject getStartPeriod(Long costAccountID) {
		DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
		if(sysCtrl != null){
			return sysCtrl.getDynamicObject("startperiod");
		}
		return null;
	}

	public static DynamicObject getSysCtrlEntity(Long costAccountID) {

		DynamicObject retValue = null;

		// The filter matches on entry level. One header can carry entries for several cost
		// accounts, so the loop below has to pick the right entry.
		QFilter filter = new QFilter("entry.costaccount.id", "=", costAccountID);
		String fields = "org,entry.currentperiod,entry.startperiod,entry.costaccount,"+
					"entry.currentperiod.begindate,entry.currentperiod.enddate,"+
					"entry.startperiod.begindate,entry.startperiod.enddate,"+
				    "entry.calpolicy,entry.calpolicy.periodtype,entry.isenabled";
		DynamicObject sysPeriod = BusinessDataServiceHelper.loadSingle("cal_sysctrlentity",fields, new QFilter[]{filter});
		if(null == sysPeriod) {
			return null;
		}
		DynamicObjectCollection entrys = sysPeriod.getDynamicObjectCollection("entry");

		// Returns the first entry whose cost account equals the argument, or null when none does.
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entryInfo = entrys.get(i);
			long recordCostAccountID = entryInfo.getLong("costaccount.id");
			if (costAccountID.longValue() == recordCostAccountID) {
				retValue = entryInfo;
				break;
			}
		}

		return retValue;
	}

	/**
	 * 根据成本核算体系和年、月,查找期间,默认查找字段为id,name,number,begindate,enddate
	 * </br>如果此期间存在， 则返回对应期间, 反之, 返回null
	 * @param costAccountID long, 成本核算体系id;
	 * @param selectField String, 查询字段;
	 * @param year int, 年度;
	 * @param month int, 月;
	 * @return DynamicObject;
	 */
	public static DynamicObject getPeriodByYearMonth(long costAccountID, String selectField,
			int year, int month) {

		// The period type comes from the cost account's calculation policy. The month argument is
		// matched against periodnumber.
		QFilter filter = new QFilter("id", "=", costAccountID);
		String fields = "calpolicy,calpolicy.periodtype";
		DynamicObject value =  QueryServiceHelper.queryOne("cal_bd_costaccount",fields,new QFilter[]{filter});
		
		if(selectField == null) {
			selectField = "id,name,number,beginDate,enddate";
		}
		QFilter f = new QFilter("periodyear", "=", year);
		QFilter g = new QFilter("periodnumber", "=", month);
		QFilter t = new QFilter("periodtype","=",value.getLong("calpolicy.periodtype"));
		QFilter q = new QFilter("isadjustperiod", "=", false);
		
		// Uses loadSingle, so the result is a loaded business object rather than a query row as in
		// getPeriodByDate.
		return BusinessDataServiceHelper.loadSingle(
				"bd_period", selectField, new QFilter[] { f,g,t,q });
	}

	/**
	 * 批量查询多个成本核算体系的系统当前期间或起初期间
	 * 
	 * @param costAccountIds
	 * @param selects
	 * @return
	 */
	public static DynamicObjectCollection getSysCtrlEntity(Long[] costAccountIds, String selects) {
		// The query returns flat rows, not nested entries.
		QFilter filter = new QFilter("entry.costaccount.id", "in", costAccountIds);
		if(selects == null) {
			// The default selection aliases the entry fields, so callers read "currentperiod",
			// "startperiod" and "costaccount" directly from each row.
			selects = "org,entry.currentperiod as currentperiod,entry.startperiod as startperiod,entry.costaccount as costaccount";
		}
		DynamicObjectCollection sysPeriods = QueryServiceHelper.query("cal_sysctrlentity",selects, new QFilter[]{filter});
		return sysPeriods;

	}

	/**
	 *  判断指定成本核算体系是否期初完成
	 * @param costAccountID 成本核算体系
	 * @return true/false 
	 */
	public static boolean isEndInit(Long costAccountID) {
		DynamicObject sysCtrl = getSysCtrlEntity(costAccountID);
		if(sysCtrl != null) {
			// isenabled on the cost account's entry marks the opening setup as finished. No entry
			// gives false.
			return sysCtrl.getBoolean("isenabled");
		}else {
			return false;
		}
	}
	
	/**
	 * 	获取 期间开始、结束日期
	 * @param periodId 期间id
	 * @return 期间开始结束日期数组[startDate，EndDate]
	 */
	public static Date[] getPeriodStartAndEndTime(Long periodId) {
		QFilter filter = new QFilter("id", "=", periodId);
		DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period","begindate,enddate", new QFilter[] {filter});
		// Returns null when the period does not exist. Otherwise index 0 holds the begin date and
		// index 1 the end date.
		if(periods == null || periods.length < 1) {
			return null;
		}
		Date[] dates = {periods[0].getDate("begindate"),periods[0].getDate("enddate")};
		return dates;
	}
	/**
	 *  获取历史期间集合(年+月的int类型值)
	 * @param costAccount  成本核算体系  
	 * @param curPeriod    核算会计期间
	 * @param periodCompareStr   <=,<,>,>=且在同一个核算会计期间维度下
	 * @return
	 */
	public static List<Integer> getHistoryPeriodNumbers(Long costAccount, Long curPeriod, String periodCompareStr){
		QFilter qFilter = new QFilter("entry.costaccount", "=", costAccount );
    	DynamicObject calSysObj = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.startperiod startperiod", new QFilter[] {qFilter});
    	// When no control row exists, 0 is used as the start period id, so the lower bound below
    	// then excludes no period.
    	Long startPeriod = (null == calSysObj) ? 0L : calSysObj.getLong("startperiod");
    	List<Integer> list = new ArrayList<Integer>(16);
    	//默认0值
    	list.add(0);
    	DynamicObject dynamicObject = QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter[] { new QFilter("id","=",curPeriod)});
    	if (dynamicObject == null) {
			return list;
		}
    	QFilter filter = new QFilter("periodtype", "=", dynamicObject.getLong("periodtype"));
    	// Both bounds compare period ids. periodCompareStr (for example "<" or "<=") decides
    	// whether curPeriod itself is included.
    	filter.and("id",">=",startPeriod);
    	filter.and("id",periodCompareStr,curPeriod);
    	DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_period", "periodyear,periodnumber", new QFilter[] {filter});
    	for (DynamicObject obj : dynamicObjects) {
    		// Each period becomes periodyear*100+periodnumber, so period 5 of year Y becomes
    		// Y*100+5. Integer order follows year-then-number order as long as numbers stay below
    		// 100.
    		list.add(obj.getInt("periodyear") * 100 + obj.getInt("periodnumber"));
		}
    	
		return list;
	}
	
	/**
	 * 根据核算体系获取下一期间过滤条件
	 * @param costAccount 
	 * @return
	 */
	public static QFilter getCostAccountNextPeriodQf(DynamicObject costAccount) {
		//非法数据
		if (costAccount == null) {
			// An id of -1 gives a filter that is valid but is not meant to match any period.
			return new QFilter("id", "=", -1L);
		}
		
		// The filter starts at the cost account's start period, not its current period. When there
		// is no control entry, the id is null and getNextPeriodQf returns null.
		Long beginPeriodId = getBeginPeriod(costAccount);
		return getNextPeriodQf(beginPeriodId);
	}
	
	private static Long getBeginPeriod(DynamicObject costAccount) {
		if (costAccount == null) {
			return null;
		}
		
		DynamicObject startPeriod = getSysCtrlEntity(costAccount.getLong("id"));
		Long startPeriodId = null;
		if (startPeriod != null) {
			// Reads the start period's id through the entry row returned by getSysCtrlEntity.
			startPeriodId = startPeriod.getLong("startperiod.id");
		}
		
		return startPeriodId;
	}
	
	/**
	 * 获取下一期间的过滤条件
	 * @param curPeriodId 当前核算会计期间条件
	 * @return 下一期间过滤条件
	 */
	public static QFilter getNextPeriodQf(Object curPeriodId) {
		// Only a null value or a Long equal to 0 is treated as missing; an Integer 0 does not
		// count.
		if(curPeriodId == null || curPeriodId.equals(0L)){
			return null;
		}
		
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		// ">=" keeps the given period itself, unlike getNextPeriod, so the filter covers this
		// period and every later one of the same type.
		QFilter filterNum = new QFilter("periodnumber", ">=", currPeriod.getInt("periodnumber"));
		QFilter pfilter = filterYear.and(filterNum);
		QFilter pYear = new QFilter("periodyear", ">", currPeriod.getInt("periodyear"));
		pfilter.or(pYear);
		
		QFilter q = new QFilter("isadjustperiod", "=", '0');
		
		// The result is a single filter combining the type condition, the year/number range and
		// the non-adjustment condition.
		return filterType.and(pfilter).and(q);
	}
}
