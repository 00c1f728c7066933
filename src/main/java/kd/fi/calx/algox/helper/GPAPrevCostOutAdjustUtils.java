/*
 * Generates outbound cost adjustment bills for prior-period inbound adjustments within one cost
 * account and cost range. processRange reads the account's book type and the retroactive rules. It
 * may un-audit adjustments generated earlier, and it stops unless the "prevcostadjustparam"
 * parameter is "proportion" or "all". It then loads inbound adjustments and joins their cost
 * records to get base quantity. Quantity and amount are totalled per create type and calc
 * dimension, and period-end balances are attached. For each row whose total adjusted quantity
 * exceeds the period-end quantity, the helper builds outbound bills, which are audited in batches.
 * The retroactive key sets shape both the dimension mapping and the outbound cost-record lookup.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.CalRetroActiveInfo;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.function.PrevCaldimensionFieldMapFunction;
import kd.fi.calx.algox.util.ArrayUtils;

public class GPAPrevCostOutAdjustUtils {

    private static final Log logger = LogFactory.getLog(GPAPrevCostOutAdjustUtils.class);

    private GPAPrevCostOutAdjustUtils() {

    }

    /**
     * Returns without doing anything when period, costaccountId or calOrgId is null; materialSet,
     * calRangeId and costAdjustId are passed on unchecked.
     */
    public static void processRange(Long period, Set<Long> materialSet, Long costaccountId, Long calRangeId, Long calOrgId, Long costAdjustId) {
        if (period == null || costaccountId == null || calOrgId == null) {
            return;
        }

        GPAPrevCostAdjustHelper helper = new GPAPrevCostAdjustHelper();

        Long bookType = loadAccountBookType(costaccountId);
        Map<String, Map<String, Set<String>>> retroActiveRuleMap = CalRetroActiveHelper.getRetroActiveRuleMap(calOrgId, bookType);
        DiffAllocHelper.writeLog(logger, "GPAPrevCostOutAdjustUtils_> retroActiveRuleMap:" + retroActiveRuleMap);

        // Rules count only when the map is non-null and non-empty; this flag gates key building,
        // the minimum book date and the outbound record map below.
        boolean isCalRetroactiveRule = retroActiveRuleMap != null && !retroActiveRuleMap.isEmpty();
        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId, 0L);
        Boolean deleteprecostadj = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "deleteprecostadj");
        String prevCostParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
        // The un-audit is skipped only when deleteprecostadj is explicitly false and prevCostParam
        // is exactly "no"; a null deleteprecostadj counts as true. For example, false with
        // "proportion" still un-audits.
        if (deleteprecostadj == null || deleteprecostadj || !"no".equals(prevCostParam)) {
            helper.unauditVCreateTypeAdjust(period, materialSet, costaccountId, calRangeId, costAdjustId);
        }

        DiffAllocHelper.writeLog(logger, "GPAPrevCostOutAdjustUtils_> prevCostParam:" + prevCostParam);
        // Any other value, including null and "no", ends the run after the un-audit step.
        if (!"proportion".equals(prevCostParam) && !"all".equals(prevCostParam)) {
            return;
        }

        Set<String> muladjustsumkeySet = new HashSet<>(16);
        Set<String> muloutsumkeySets = new HashSet<>(16);
        Set<String> redataranfilterSets = new HashSet<>(16);
        if (isCalRetroactiveRule) {
            buildRetroActiveKeys(calOrgId, bookType, retroActiveRuleMap, muladjustsumkeySet, muloutsumkeySets, redataranfilterSets);
        }

        DataSet inAllAdjustSet = helper.getInAllAdjustSet(period, materialSet, costaccountId, calRangeId, costAdjustId);
        DiffAllocHelper.writeLog(logger, "GPAPrevCostOutAdjustUtils_> inAllAdjustSet0");

        Set<Long> recordEntryIds = new HashSet<>(16);
        Set<Long> materialEntryIds = new HashSet<>(16);
        Set<Long> recordIds = new HashSet<>(16);
        Set<Long> wfIds = new HashSet<>(16);
        // Iterating a copy leaves inAllAdjustSet usable for the map and joins that follow.
        for (Row row : inAllAdjustSet.copy()) {
            recordEntryIds.add(row.getLong("invbillentryid"));
            materialEntryIds.add(row.getLong("material"));
            recordIds.add(row.getLong("invbillid"));
            wfIds.add(row.getLong("wfid"));
        }

        // No cost-record entry ids means there are no inbound adjustments to spread, so no bills
        // are built.
        if (recordEntryIds.isEmpty() || recordIds.isEmpty()) {
            return;
        }

        // The adjust-sum keys (empty when no rules apply) go into the row mapping; later grouping,
        // balance lookup and filtering all key on caldimensionvalue.
        inAllAdjustSet = inAllAdjustSet.map(new PrevCaldimensionFieldMapFunction(inAllAdjustSet.getRowMeta(), costaccountId, muladjustsumkeySet));

        DataSet inRecordSet = helper.getCostRecordBaseqty(recordEntryIds, recordIds, isCalRetroactiveRule);
        // Earliest begin date among the cost records, used as the lower bound for the outbound
        // record query; null when rules are off.
        Date minBookDate = resolveMinBookDate(isCalRetroactiveRule, inRecordSet);

        inAllAdjustSet = buildAdjustDataSet(inAllAdjustSet, inRecordSet, wfIds, helper, helper.getDimFields());
        DiffAllocHelper.writeLog(logger, "GPAPrevCostOutAdjustUtils_> inAllAdjustSet2");

        // Attaches balance quantities keyed by caldimensionvalue; the filter below depends on the
        // periodendqty it supplies.
        inAllAdjustSet = CalRetroActiveHelper.getBalanceSetQty(calRangeId, costaccountId, inAllAdjustSet,
            materialEntryIds,
            new String[] {"caldimensionvalue"},
            muladjustsumkeySet);

        Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap =
            buildCaldimensionListDyMap(isCalRetroactiveRule, muladjustsumkeySet, muloutsumkeySets, costaccountId, redataranfilterSets, minBookDate,
                calRangeId,
                materialSet, inAllAdjustSet, calOrgId);

        DiffAllocHelper.writeLog(logger, "GPAPrevCostOutAdjustUtils_> inAllAdjustSet3");

        // Keeps rows whose inbound total exceeds what is left at period end. For example,
        // totaladjustqty 10 with periodendqty 4 is kept, 3 with 4 is dropped, and a row with no
        // balance is kept.
        inAllAdjustSet = inAllAdjustSet.filter("totaladjustqty > periodendqty or periodendqty is null");

        List<DynamicObject> outCostAdjustList = new ArrayList<>(16);
        for (Row row : inAllAdjustSet) {
            DiffAllocHelper.writeLog(logger, "GPAPrevCostOutAdjustUtils_> inAllAdjustSet4");
            Set<DynamicObject> outCostAdjustBills = helper.dealGPARageOutCost(row, prevCostParam, caldimensionListDyMap, isCalRetroactiveRule);

            if (outCostAdjustBills != null && !outCostAdjustBills.isEmpty()) {
                outCostAdjustList.addAll(outCostAdjustBills);
            }

            // Audits and clears the accumulated bills once there are more than 100; otherwise the
            // same list keeps growing.
            outCostAdjustList = batchAudit(outCostAdjustList, helper, false);
        }

        // Forced flush of any remaining bills; it does nothing when the list is empty.
        batchAudit(outCostAdjustList, helper, true);
    }

    /**
     * Returns booktype from the first matching account row, or null if the account is not found; a
     * null then flows into the rule lookup and the rule key.
     */
    private static Long loadAccountBookType(Long costaccountId) {
        QFilter filter = new QFilter("id", "=", costaccountId);
        DataSet ds = QueryServiceHelper.queryDataSet(GPAPrevCostOutAdjustUtils.class.getName(),
            "cal_bd_costaccount", "booktype", filter.toArray(), null);
        if (ds.hasNext()) {
            return ds.next().getLong("booktype");
        }
        return null;
    }

    private static void buildRetroActiveKeys(Long calOrgId, Long bookType,
        Map<String, Map<String, Set<String>>> retroActiveRuleMap,
        Set<String> muladjustsumkeySet,
        Set<String> muloutsumkeySets,
        Set<String> redataranfilterSets) {
        // Rule entries are keyed "calOrgId_bookType", for example 1001 and 2 give "1001_2".
        String key = calOrgId + "_" + bookType;
        Map<String, Set<String>> map = retroActiveRuleMap.get(key);
        if (map != null && !map.isEmpty()) {
            // The three rule categories are added in place to the caller's sets.
            muladjustsumkeySet.addAll(map.get("muladjustsumkey"));
            muloutsumkeySets.addAll(map.get("muloutsumkey"));
            redataranfilterSets.addAll(map.get("redataranfilter"));
        }
    }

    private static DataSet buildAdjustDataSet(DataSet inAllAdjustSet, DataSet inRecordSet, Set<Long> wfIds,
        GPAPrevCostAdjustHelper helper, Set<String> dimFields) {
        // The dimension fields are appended to the selected columns so they survive the join.
        String[] joinDims = dimFields.toArray(new String[] {});
        String[] leftFields = ArrayUtils.concatAll(new String[] {"calorg", "id", "entryid", "invbillentryid",
            "createtype", "accounttype", "periodid", "entryseq", "adjustamt", "invbizdate", "amtprecision",
            "singleadjustamt", "calrange", "caldimensionvalue", "wfid"}, new String[][] {joinDims});
        // The left join keeps adjustments that have no matching cost record; their baseqty is
        // null.
        inAllAdjustSet = inAllAdjustSet.leftJoin(inRecordSet)
            .on("invbillentryid", "entryid")
            .select(leftFields, new String[] {"baseqty"}).finish();

        inAllAdjustSet = PrevCostAdjustHelper.joinWfBaseQty(inAllAdjustSet, wfIds, "baseqty");

        // Collapses repeated rows of one entry, create type and dimension: baseqty takes the max
        // so it is counted once, while adjustamt is summed. For example, two rows with baseqty 5
        // and amounts 3 and 2 become baseqty 5, amount 5.
        DataSet unRepeatAdjustSet = inAllAdjustSet.copy().groupBy(new String[] {"invbillentryid", "createtype", "caldimensionvalue"})
            .max("baseqty").sum("adjustamt").finish();
        DiffAllocHelper.writeLog(logger, "GPAPrevCostOutAdjustUtils_> inAllAdjustSet1");
        // Totals across entries per create type and dimension; for example, entries with 5 and 7
        // give a total quantity of 12.
        DataSet inSumAdjustSet = unRepeatAdjustSet.groupBy(new String[] {"createtype", "caldimensionvalue"})
            .sum("baseqty").sum("adjustamt").finish();

        // Every original row gets its group totals as totaladjustqty and totaladjustcost; the
        // helper sets the join keys.
        JoinDataSet joinAdjustSet = inAllAdjustSet.leftJoin(inSumAdjustSet);
        joinAdjustSet = helper.joinOnSelectDims(joinAdjustSet, new String[] {"createtype", "caldimensionvalue"});
        return joinAdjustSet.select(inAllAdjustSet.getRowMeta().getFieldNames(),
            new String[] {"baseqty as  totaladjustqty", "adjustamt as totaladjustcost"}).finish();
    }

    /**
     * Returns the input list unchanged unless it audited; after auditing it returns a new empty
     * list. With force set, any non-empty list is audited regardless of size.
     */
    private static List<DynamicObject> batchAudit(List<DynamicObject> list, GPAPrevCostAdjustHelper helper, boolean force) {
        if (list.isEmpty()) {
            return list;
        }

        if (force || list.size() > 100) {
            helper.auditCostAjust(list);
            return new ArrayList<>(16);
        }
        return list;
    }

    /**
     * Linear scan keeping the smallest non-null begindate; null when rules are off or no record
     * has one.
     */
    private static Date resolveMinBookDate(boolean isCalRetroactiveRule, DataSet inRecordSet) {
        if (!isCalRetroactiveRule) {
            return null;
        }
        Date minBookDate = null;
        for (Row row : inRecordSet.copy()) {
            Date begindate = row.getDate("begindate");
            if (begindate != null && (minBookDate == null || minBookDate.compareTo(begindate) > 0)) {
                minBookDate = begindate;
            }
        }
        return minBookDate;
    }

    private static Map<String, List<CalRetroActiveInfo>> buildCaldimensionListDyMap(boolean isCalRetroactiveRule,
        Set<String> muladjustsumkeySet,
        Set<String> muloutsumkeySets,
        Long costaccountId,
        Set<String> redataranfilterSets,
        Date minBookDate,
        Long calRangeId,
        Set<Long> materialSet,
        DataSet inAllAdjustSet,
        Long calOrgId) {
        // Callers always receive a map; it stays empty when rules are off or no dimension values
        // are found.
        Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap = new HashMap<>(16);
        if (!isCalRetroactiveRule) {
            return caldimensionListDyMap;
        }

        DataSet outCostRecord =
            CalRetroActiveHelper.getOutCostRecordDataSet(muladjustsumkeySet, muloutsumkeySets, costaccountId, redataranfilterSets, minBookDate, calRangeId,
                materialSet);
        // Outbound records are narrowed to the dimension values that actually occur among the
        // adjustments.
        Set<String> caldimensionvalueSets = new HashSet<>(16);
        for (Row row : inAllAdjustSet.copy()) {
            caldimensionvalueSets.add(row.getString("caldimensionvalue"));
        }
        if (!caldimensionvalueSets.isEmpty()) {
            // The QFilter is rendered to text because the DataSet filter takes an expression
            // string.
            QFilter filter = new QFilter("caldimensionvalue", "in", caldimensionvalueSets);
            outCostRecord = outCostRecord.filter(filter.toString());
            caldimensionListDyMap = CalRetroActiveHelper.getCalRetroActiveInfoListMap(outCostRecord, calOrgId);
        }
        DiffAllocHelper.writeLog(logger, "GPAPrevCostOutAdjustUtils_> caldimensionListDyMap:" + caldimensionListDyMap);
        return caldimensionListDyMap;
    }
}
