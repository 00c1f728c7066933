/*
 * Works out how much of each inbound cost adjustment dated before the current period should be
 * carried into outbound cost, writing amounts per adjustment entry id into a map the caller
 * supplies. Both public entry points read the org's "prevcostadjustparam": "no" stops at once,
 * "proportion" passes on only the share for quantity above the opening or period-end balance, and
 * "all" passes on the whole amount. Quantities come from cost records and are replaced by
 * verification-record quantities wherever an entry carries a matching wfid. The retroactive path
 * re-reads adjustment bills with dimension fields and groups them by calculation dimension. It
 * also returns, per entry id, the outbound cost-record info lists for matching dimensions.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.BalanceDimFieldParser;
import kd.fi.calx.algox.CalRetroActiveInfo;
import kd.fi.calx.algox.function.PrevCaldimensionFieldMapFunction;

/**
 * Holds no fields, so every input and result passes through method parameters and the caller's
 * maps.
 */
public class PrevCostAdjustHelper {

    /**
     * Filters earlier-period inbound adjustments from allDataSet, totals their quantity and
     * amount, and compares that quantity with the summed opening balance before writing per-entry
     * amounts into outAdjustCostMap. allDataSet must carry createtype, calbilltype, rowtype,
     * bizdate, id, entryid, costrecordentryid, actualcost and baseqty. Every early return leaves
     * the map untouched.
     */
    public void dealAllDataSet(DataSet allDataSet, Long calOrgId, Long costAccountId, Map<Long, BigDecimal> outAdjustCostMap, int amtPrecision) {
        // The parameter is read per accounting org. Any value other than "no", including null,
        // lets the calculation continue.
        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId,0L);
        String prevCostAdjustParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
        if ("no".equals(prevCostAdjustParam))
            return;
        // allCopyDataSet is kept separate so the opening-balance rows can still be filtered from
        // it after the adjustment rows are taken.
        DataSet allCopyDataSet = allDataSet.copy();
        DataSet inAdjustSet = allCopyDataSet.copy().filter("createtype in ('B','U','I','J','D','B-A1') and calbilltype = 'IN' and rowtype = '2'");
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        Date beginDate = currentPeriod.getDate("begindate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Keeps only entries whose bizdate is strictly before the current period's begin date,
        // compared to the second, so only adjustments belonging to earlier periods are considered.
        inAdjustSet = inAdjustSet.filter("bizdate < to_date('" + sdf.format(beginDate) + "','yyyy-MM-dd HH:mm:ss')");
        if (inAdjustSet.isEmpty()) {
            return;
        }
        Set<Long> recordEntryIds = new HashSet<>();
        Set<Long> adjBillIds = new HashSet<>(16);
        // A copy is iterated so inAdjustSet itself can still be joined afterwards.
        for (Row row : inAdjustSet.copy()) {
            recordEntryIds.add(row.getLong("costrecordentryid"));
            adjBillIds.add(row.getLong("id"));
        }
        QFilter recordF = new QFilter("entry.id", "in", recordEntryIds);
        String recordFields = "entry.id as entryid,entry.baseqty as recordbaseqty";
        DataSet recordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", recordFields, recordF.toArray(), null);
        // The left join keeps every adjustment row; recordbaseqty stays null for rows with no
        // matching cost-record entry.
        inAdjustSet = inAdjustSet.leftJoin(recordSet)
                .on("costrecordentryid", "entryid")
                .select(new String[]{"costrecordentryid", "entryid", "actualcost", "baseqty"}, new String[]{"recordbaseqty"})
                .finish();

        //数量优先取核销记录的核销数量
        inAdjustSet = joinWfBaseQty(inAdjustSet, recordEntryIds, adjBillIds, "recordbaseqty");

        // groupBy() with no keys yields a single row holding the grand totals.
        DataSet inSumAdjustSet = inAdjustSet.copy().groupBy().sum("recordbaseqty").sum("actualcost").finish();
        BigDecimal inRecordSumbaseqty = BigDecimal.ZERO;
        BigDecimal inAdjustSumAmt = BigDecimal.ZERO;
        BigDecimal beginBalanceSumQty = BigDecimal.ZERO;
        if (inSumAdjustSet.hasNext()) {
            Row row = inSumAdjustSet.next();
            inRecordSumbaseqty = row.getBigDecimal("recordbaseqty");
            inAdjustSumAmt = row.getBigDecimal("actualcost");
        }
        // A zero total amount means nothing to spread, and it also protects the division by
        // inAdjustSumAmt further down.
        if (inAdjustSumAmt.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 获取期初余额行
        DataSet balanceSet = allCopyDataSet.filter("rowtype = '0'");
        // All opening-balance rows (rowtype '0') are summed into one quantity.
        balanceSet = balanceSet.groupBy().sum("baseqty").finish();
        if (balanceSet.hasNext()) {
            Row row = balanceSet.next();
            beginBalanceSumQty = row.getBigDecimal("baseqty");
        }
        // An amount is passed on only when the adjusted quantity exceeds the opening balance. If
        // the quantity is equal or smaller, the map is not written.
        if (inRecordSumbaseqty.compareTo(beginBalanceSumQty) > 0) {
            if (beginBalanceSumQty.compareTo(BigDecimal.ZERO) > 0) {
                if ("proportion".equals(prevCostAdjustParam)) {
                    // Per-unit adjustment, kept to 10 decimals, times the quantity above the
                    // opening balance, then rounded to amtPrecision. Example: amount 100, quantity
                    // 10 and opening balance 4 give 100/10 × 6 = 60.
                    BigDecimal allOutCostAmt = inAdjustSumAmt.divide(inRecordSumbaseqty, 10, RoundingMode.HALF_UP).multiply(
                            inRecordSumbaseqty.subtract(beginBalanceSumQty)).setScale(amtPrecision, RoundingMode.HALF_UP);
                    BigDecimal allOutActualCostAmt = BigDecimal.ZERO;
                    Long lastEntryId = 0L;
                    for (Row row : inAdjustSet) {
                        Long entryId = row.getLong("entryid");
                        BigDecimal inAdjustAmt = row.getBigDecimal("actualcost");
                        // Each entry gets the total scaled by its share of the summed amount.
                        // Example: entries of 30 and 70 out of 100, with a total of 60, get 18 and
                        // 42.
                        BigDecimal outAdjustAmt = allOutCostAmt.multiply(inAdjustAmt.divide(inAdjustSumAmt, 10, RoundingMode.HALF_UP)).setScale(amtPrecision, RoundingMode.HALF_UP);
                        outAdjustCostMap.put(entryId, outAdjustAmt);
                        lastEntryId = entryId;
                        allOutActualCostAmt = allOutActualCostAmt.add(outAdjustAmt);
                    }
                    // 最后一笔入库调整单做差额调整
                    BigDecimal diffAmt = allOutCostAmt.subtract(allOutActualCostAmt);
                    // Rounding leftovers go to the last entry iterated, so the written amounts add
                    // up exactly to allOutCostAmt. Example: three equal shares of 10.00 round to
                    // 3.33 each, so the last entry becomes 3.34.
                    if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal outAdjustAmt = outAdjustCostMap.get(lastEntryId);
                        outAdjustCostMap.put(lastEntryId, outAdjustAmt.add(diffAmt));
                    }
                } else if ("all".equals(prevCostAdjustParam)) {
                    // With "all", each entry's full actualcost is carried over unchanged.
                    for (Row row : inAdjustSet) {
                        Long entryId = row.getLong("entryid");
                        BigDecimal inAdjustAmt = row.getBigDecimal("actualcost");
                        outAdjustCostMap.put(entryId, inAdjustAmt);
                    }
                }
            } else {
                // With an opening balance of zero or below, every entry's full actualcost is
                // written, whether the parameter is "proportion" or "all".
                for (Row row : inAdjustSet) {
                    Long entryId = row.getLong("entryid");
                    BigDecimal inAdjustAmt = row.getBigDecimal("actualcost");
                    outAdjustCostMap.put(entryId, inAdjustAmt);
                }
            }
        }
    }

    /**
     * Returns null when the parameter is "no", when no earlier-period entries exist, when the
     * retroactive path finds no record entry ids, or when the non-retroactive total amount is
     * zero. Otherwise it returns the entry-id map, which stays empty on the non-retroactive path.
     * Without the retroactive rule the calculation matches dealAllDataSet. With it, the work moves
     * to setRetroActiveOutAdjustCost.
     */
    public Map<Long, List<CalRetroActiveInfo>> dealRetroActiveAllDataSet(DataSet allDataSet, Long calOrgId, Long costAccountId, Map<Long, BigDecimal> outAdjustCostMap,
                                                                         int amtPrecision, boolean isCalRetroactiveRule, Map<String, Map<String, Set<String>>> retroActiveRuleMap, Map<Long, Long> accountBookTypeMap) {

        AppParam appParam = new AppParam("/KIUHEXROK3D", "10", calOrgId,0L);

        String prevCostAdjustParam = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "prevcostadjustparam");
        if ("no".equals(prevCostAdjustParam))
            return null;
        DataSet allCopyDataSet = allDataSet.copy();
        DataSet inAdjustSet = allCopyDataSet.copy().filter("createtype in ('B','U','I','J','D','B-A1') and calbilltype = 'IN' and rowtype = '2'");
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        Date beginDate = currentPeriod.getDate("begindate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        inAdjustSet = inAdjustSet.filter("bizdate < to_date('" + sdf.format(beginDate) + "','yyyy-MM-dd HH:mm:ss')");
        if (inAdjustSet.isEmpty()) {
            return null;
        }

        Map<Long, List<CalRetroActiveInfo>> entryIdCaldimensionSetDyMap = new HashMap<>(16);
        Set<String> muladjustsumkeySet = new HashSet<>(16);
        Set<String> muloutsumkeySets = new HashSet<>(16);
        Set<String> redataranfilterSets = new HashSet<>(16);

        // With the rule on, the adjustment rows are reloaded from the bill entity using
        // getCostAdjustBizField, limited to the ids and entry ids of the filtered rows, so
        // dimension, currency and record-link fields become available.
        if (isCalRetroactiveRule) {
            Set<Long> inAdjustIds = new HashSet<>(16);
            Set<Long> inAdjustEntryIds = new HashSet<>(16);
            for (Row row : inAdjustSet) {
                inAdjustIds.add(row.getLong("id"));
                inAdjustEntryIds.add(row.getLong("entryid"));
            }
            if (!inAdjustIds.isEmpty() && !inAdjustEntryIds.isEmpty()) {
                QFilter filter = new QFilter("id", "in", inAdjustIds);
                filter.and("entryentity.id", "in", inAdjustEntryIds);
                inAdjustSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", getCostAdjustBizField(), new QFilter[]{filter}, null);

                //追溯规则的维度
                String key = calOrgId + "_" + accountBookTypeMap.get(costAccountId);
                Map<String, Set<String>> map = retroActiveRuleMap.get(key);
                if (map != null && !map.isEmpty()) {
                    muladjustsumkeySet.addAll(map.get("muladjustsumkey"));
                    muloutsumkeySets.addAll(map.get("muloutsumkey"));
                    redataranfilterSets.addAll(map.get("redataranfilter"));
                    // The rows are mapped through PrevCaldimensionFieldMapFunction with the
                    // adjust-sum key set. Without a rule map for this key, caldimensionvalue keeps
                    // the constant '0' from the query, so all rows fall into one dimension group.
                    inAdjustSet = inAdjustSet.map(new PrevCaldimensionFieldMapFunction(inAdjustSet.getRowMeta(), costAccountId, muladjustsumkeySet));
                }
            }
        }

        Set<Long> recordEntryIds = new HashSet<>();
        Set<Long> adjBillIds = new HashSet<>(16);
        Set<Long> recordIds = new HashSet<>(16);
        Set<Long> materialEntryIds = new HashSet<>(16);
        Long calrangeid = 0L;

        // Without the rule, record entry ids come from costrecordentryid. With it, they come from
        // invbillentryid, along with record header ids and material ids. calrangeid keeps only the
        // last row's value.
        for (Row row : inAdjustSet.copy()) {
            adjBillIds.add(row.getLong("id"));
            if (!isCalRetroactiveRule) {
                recordEntryIds.add(row.getLong("costrecordentryid"));
            } else {
                materialEntryIds.add(row.getLong("material"));
                recordEntryIds.add(row.getLong("invbillentryid"));
                recordIds.add(row.getLong("invbillid"));
                calrangeid = row.getLong("calrange");
            }
        }

        QFilter recordF = new QFilter("entry.id", "in", recordEntryIds);
        String recordFields = "entry.id as entryid,entry.baseqty as recordbaseqty";
        // The retroactive record query is also restricted by header id and reads the period begin
        // date. It names the quantity baseqty because the retroactive join and grouping use that
        // field name.
        if (isCalRetroactiveRule) {
            if (recordEntryIds.isEmpty()) {
                return null;
            }
            recordF.and("id", "in", recordIds);
            recordFields = "entry.id as entryid,entry.baseqty as baseqty,period.begindate as begindate";
        }

        DataSet recordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord_subentity", recordFields, new QFilter[]{recordF}, null);

        Date minBookDate = null;
        if (isCalRetroactiveRule) {
            // Finds the earliest period begin date among the matched cost records. minBookDate
            // stays null only when there are no records or every begin date is null.
            for (Row row : recordSet.copy()) {
                Date begindate = row.getDate("begindate");
                if(minBookDate == null) {
                    minBookDate = begindate;
                }else{
                    if(null != begindate && minBookDate.compareTo(begindate) > 0) {
                        minBookDate = begindate;
                    }
                }
            }

            // Retroactive rows link to cost records through invbillentryid and keep the fields
            // that setRetroActiveOutAdjustCost groups and computes on.
            inAdjustSet = inAdjustSet.leftJoin(recordSet)
                    .on("invbillentryid", "entryid")
                    .select(new String[]{"invbillentryid", "createtype", "caldimensionvalue", "adjustamt", "entryid", "singleadjustamt", "amtprecision"}, new String[]{"baseqty"})
                    .finish();
        } else {
            inAdjustSet = inAdjustSet.leftJoin(recordSet)
                    .on("costrecordentryid", "entryid")
                    .select(new String[]{"costrecordentryid", "entryid", "actualcost"}, new String[]{"recordbaseqty"})
                    .finish();
        }

        if (isCalRetroactiveRule) {
            // The retroactive path writes both maps inside this call and returns here. The code
            // below repeats the dealAllDataSet calculation.
            setRetroActiveOutAdjustCost(calOrgId, costAccountId, outAdjustCostMap, prevCostAdjustParam, inAdjustSet, entryIdCaldimensionSetDyMap, muladjustsumkeySet, muloutsumkeySets, redataranfilterSets, recordEntryIds, adjBillIds, materialEntryIds, calrangeid, minBookDate);
            return entryIdCaldimensionSetDyMap;
        }

        //数量优先取核销记录的核销数量
        inAdjustSet = joinWfBaseQty(inAdjustSet, recordEntryIds, adjBillIds, "recordbaseqty");

        DataSet inSumAdjustSet = inAdjustSet.copy().groupBy().sum("recordbaseqty").sum("actualcost").finish();
        BigDecimal inRecordSumbaseqty = BigDecimal.ZERO;
        BigDecimal inAdjustSumAmt = BigDecimal.ZERO;
        BigDecimal beginBalanceSumQty = BigDecimal.ZERO;
        if (inSumAdjustSet.hasNext()) {
            Row row = inSumAdjustSet.next();
            inRecordSumbaseqty = row.getBigDecimal("recordbaseqty");
            inAdjustSumAmt = row.getBigDecimal("actualcost");
        }
        if (inAdjustSumAmt.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        // 获取期初余额行
        DataSet balanceSet = allCopyDataSet.filter("rowtype = '0'");
        balanceSet = balanceSet.groupBy().sum("baseqty").finish();
        if (balanceSet.hasNext()) {
            Row row = balanceSet.next();
            beginBalanceSumQty = row.getBigDecimal("baseqty");
        }
        if (inRecordSumbaseqty.compareTo(beginBalanceSumQty) > 0) {
            if (beginBalanceSumQty.compareTo(BigDecimal.ZERO) > 0) {
                if ("proportion".equals(prevCostAdjustParam)) {
                    BigDecimal allOutCostAmt = inAdjustSumAmt.divide(inRecordSumbaseqty, 10, RoundingMode.HALF_UP).multiply(
                            inRecordSumbaseqty.subtract(beginBalanceSumQty)).setScale(amtPrecision, RoundingMode.HALF_UP);
                    BigDecimal allOutActualCostAmt = BigDecimal.ZERO;
                    Long lastEntryId = 0L;
                    for (Row row : inAdjustSet) {
                        Long entryId = row.getLong("entryid");
                        BigDecimal inAdjustAmt = row.getBigDecimal("actualcost");
                        BigDecimal outAdjustAmt = allOutCostAmt.multiply(inAdjustAmt.divide(inAdjustSumAmt, 10, RoundingMode.HALF_UP)).setScale(amtPrecision, RoundingMode.HALF_UP);
                        outAdjustCostMap.put(entryId, outAdjustAmt);
                        lastEntryId = entryId;
                        allOutActualCostAmt = allOutActualCostAmt.add(outAdjustAmt);
                    }
                    // 最后一笔入库调整单做差额调整
                    BigDecimal diffAmt = allOutCostAmt.subtract(allOutActualCostAmt);
                    if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal outAdjustAmt = outAdjustCostMap.get(lastEntryId);
                        outAdjustCostMap.put(lastEntryId, outAdjustAmt.add(diffAmt));
                    }
                } else if ("all".equals(prevCostAdjustParam)) {
                    for (Row row : inAdjustSet) {
                        Long entryId = row.getLong("entryid");
                        BigDecimal inAdjustAmt = row.getBigDecimal("actualcost");
                        outAdjustCostMap.put(entryId, inAdjustAmt);
                    }
                }
            } else {
                for (Row row : inAdjustSet) {
                    Long entryId = row.getLong("entryid");
                    BigDecimal inAdjustAmt = row.getBigDecimal("actualcost");
                    outAdjustCostMap.put(entryId, inAdjustAmt);
                }
            }
        }

        return entryIdCaldimensionSetDyMap;

    }

    /**
     * Groups adjustment rows by createtype and caldimensionvalue and compares each group's
     * adjusted quantity with its balance quantity. It fills entryIdCaldimensionSetDyMap with
     * outbound cost-record info and writes per-entry amounts into outAdjustCostMap.
     */
    private void setRetroActiveOutAdjustCost(Long calOrgId, Long costAccountId, Map<Long, BigDecimal> outAdjustCostMap, String prevCostAdjustParam, DataSet inAdjustSet, Map<Long, List<CalRetroActiveInfo>> entryIdCaldimensionSetDyMap, Set<String> muladjustsumkeySet, Set<String> muloutsumkeySets, Set<String> redataranfilterSets, Set<Long> recordEntryIds, Set<Long> adjBillIds, Set<Long> materialEntryIds, Long calrangeid, Date minBookDate) {
        // baseqty is replaced by the verification quantity wherever one exists.
        inAdjustSet = joinWfBaseQty(inAdjustSet, recordEntryIds, adjBillIds, "baseqty");
        // One row per record entry and dimension: the largest baseqty is kept once and adjustamt
        // is summed. Example: two rows for the same entry with quantity 10 and amounts 5 and 7
        // become quantity 10 and amount 12.
        DataSet unRepeatAdjustSet = inAdjustSet.copy().groupBy(new String[]{"invbillentryid", "createtype", "caldimensionvalue"}).max("baseqty").sum("adjustamt").finish();

        // Totals per createtype and dimension. Continuing the example, adding another entry with
        // quantity 4 and amount 3 gives a total quantity of 14 and a total amount of 15.
        DataSet inSumAdjustSet = unRepeatAdjustSet.groupBy(new String[]{"createtype", "caldimensionvalue"}).sum("baseqty").sum("adjustamt").finish();

        JoinDataSet joinAdjustSet = inAdjustSet.leftJoin(inSumAdjustSet);
        joinAdjustSet = joinOnSelectDims(joinAdjustSet, new String[]{"createtype", "caldimensionvalue"});
        // Each original row gets its group totals as totaladjustqty and totaladjustcost, and keeps
        // its own singleadjustamt.
        inAdjustSet = joinAdjustSet.select((inAdjustSet.getRowMeta()).getFieldNames(), new String[]{"baseqty as  totaladjustqty", "adjustamt as totaladjustcost"}).finish();

        // Later steps filter on periodendqty, which the bill query does not select, so that field
        // comes from this balance lookup.
        inAdjustSet = CalRetroActiveHelper.getBalanceSetQty(calrangeid, costAccountId, inAdjustSet, materialEntryIds, new String[]{"caldimensionvalue"}, muladjustsumkeySet);

        // Outbound cost records are fetched for the rule's dimensions from minBookDate onwards,
        // within the calculation range and the collected materials.
        DataSet outCostRecord = CalRetroActiveHelper.getOutCostRecordDataSet(muladjustsumkeySet, muloutsumkeySets, costAccountId, redataranfilterSets, minBookDate, calrangeid, materialEntryIds);

        Set<String> caldimensionvalueSets = new HashSet<>(16);
        //维度分录对应的多个调整结果行
        Map<String, Set<Long>> caldimenSionValueEntryIdsMap = new HashMap<>(16);
        // Maps each dimension value to the set of entry ids in it, so outbound info can be
        // attached to every entry of a dimension.
        for(Row row : inAdjustSet.copy()){
            caldimensionvalueSets.add(row.getString("caldimensionvalue"));
            Long entryId = row.getLong("entryid");
            Set<Long> entryIds = caldimenSionValueEntryIdsMap.get(row.getString("caldimensionvalue"));
            if(entryIds == null){
                entryIds = new HashSet<>(16);
            }
            entryIds.add(entryId);
            caldimenSionValueEntryIdsMap.put(row.getString("caldimensionvalue"), entryIds);
        }

        // Outbound records are cut down to the dimensions present here. Each entry id then gets
        // its dimension's info list appended, and an entry id found under several dimension keys
        // collects all of their lists.
        if(!caldimensionvalueSets.isEmpty()){
            QFilter filter = new QFilter("caldimensionvalue", "in", caldimensionvalueSets);
            outCostRecord = outCostRecord.filter(filter.toString());
            Map<String, List<CalRetroActiveInfo>> caldimensionListDyMap = CalRetroActiveHelper.getCalRetroActiveInfoListMap(outCostRecord, calOrgId);
            if(caldimensionListDyMap != null && !caldimensionListDyMap.isEmpty()){
                for(Map.Entry<String, List<CalRetroActiveInfo>> entry : caldimensionListDyMap.entrySet()){
                    Set<Long> entryIds = caldimenSionValueEntryIdsMap.get(entry.getKey());
                    List<CalRetroActiveInfo> caldimensionList = entry.getValue();
                    if(null != entryIds && !entryIds.isEmpty() && null != caldimensionList && !caldimensionList.isEmpty()){
                        for(Long entryId : entryIds){
                            List<CalRetroActiveInfo> calRetroActiveInfos = entryIdCaldimensionSetDyMap.get(entryId);
                            if(null == calRetroActiveInfos){
                                calRetroActiveInfos = new ArrayList<>(16);
                            }
                            calRetroActiveInfos.addAll(caldimensionList);
                            entryIdCaldimensionSetDyMap.put(entryId, calRetroActiveInfos);
                        }
                    }
                }
            }
        }

        // Keeps groups whose total adjusted quantity exceeds the balance, and rows with no balance
        // found, which count as a zero balance below.
        inAdjustSet = inAdjustSet.filter("totaladjustqty > periodendqty or periodendqty is null");

        Long allLastEntryId = 0L;

        // "proportion" with a positive balance gives the group amount totalcost × (totalqty −
        // balance) / totalqty, then the entry's share single / totalcost, rounded to the row's
        // amtprecision. Example: cost 120, quantity 12 and balance 4 give 80; a single amount of
        // 30 then gives 20. No leftover correction is applied here.
        if ("proportion".equals(prevCostAdjustParam)) {
            BigDecimal allTotalCost = BigDecimal.ZERO;
            for (Row row : inAdjustSet) {
                Long entryId = row.getLong("entryid");
                BigDecimal outAdjustAmt = new BigDecimal("0");
                BigDecimal totaladjustqty = row.getBigDecimal("totaladjustqty");
                BigDecimal periodbeginqty = row.getBigDecimal("periodendqty");
                if (null == periodbeginqty) {
                    periodbeginqty = BigDecimal.ZERO;
                }
                if (totaladjustqty != null && periodbeginqty != null && totaladjustqty.compareTo(periodbeginqty) > 0) {
                    BigDecimal totaladjustcost = row.getBigDecimal("totaladjustcost");
                    BigDecimal sinaleadjustcost = row.getBigDecimal("singleadjustamt");
                    if (periodbeginqty.compareTo(BigDecimal.ZERO) > 0) {
                        //分母不能为0
                        if (totaladjustcost.compareTo(BigDecimal.ZERO) != 0 && totaladjustqty.compareTo(BigDecimal.ZERO) != 0) {
                            allTotalCost = (totaladjustcost.multiply(totaladjustqty.subtract(periodbeginqty))).divide(totaladjustqty, 10, RoundingMode.HALF_UP);
                            outAdjustAmt = (allTotalCost.multiply(sinaleadjustcost)).divide(totaladjustcost, row.getInteger("amtprecision"), RoundingMode.HALF_UP);
                            //计算结果为0时，不更新结果
                            if (outAdjustAmt.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            outAdjustCostMap.put(entryId, outAdjustAmt);
                        }
                        // Skips the shared write below, since the positive-balance case has
                        // already written or skipped.
                        continue;
                    } else {
                        // With a zero or negative balance, the entry's whole single amount is
                        // passed on.
                        outAdjustAmt = sinaleadjustcost;
                    }
                    //计算结果为0时，不更新结果
                    if (outAdjustAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    outAdjustCostMap.put(entryId, outAdjustAmt);
                }
            }
        } else if ("all".equals(prevCostAdjustParam)) {
            // With "all", each remaining entry passes on its whole single amount when it is
            // non-zero.
            for (Row row : inAdjustSet) {
                Long entryId = row.getLong("entryid");
                BigDecimal outAdjustAmt = new BigDecimal("0");
                BigDecimal totaladjustqty = row.getBigDecimal("totaladjustqty");
                BigDecimal periodbeginqty = row.getBigDecimal("periodendqty");
                if (null == periodbeginqty) {
                    periodbeginqty = BigDecimal.ZERO;
                }
                if (totaladjustqty != null && periodbeginqty != null && totaladjustqty.compareTo(periodbeginqty) > 0) {
                    BigDecimal sinaleadjustcost = row.getBigDecimal("singleadjustamt");
                    outAdjustAmt = sinaleadjustcost;
                    //计算结果为0时，不更新结果
                    if (outAdjustAmt.compareTo(BigDecimal.ZERO) != 0) {
                        outAdjustCostMap.put(entryId, outAdjustAmt);
                    }
                }
            }
        }
    }
    /**
     * Adds an equality condition for each named field, using the same name on both sides, and
     * returns the same join object so the caller can chain select.
     */
    public JoinDataSet joinOnSelectDims(JoinDataSet joinDataSet, String[] joinDims) {
        for (String joinDim : joinDims) {
            joinDataSet.on(joinDim, joinDim);
        }
        return joinDataSet;
    }

    /**
     * Attaches each adjustment entry's wfid, looked up among bill entries whose bill id is in
     * adjBillIds and whose invbillentryid is in recordEntryIds. It then lets the static overload
     * swap in verification quantities. The same filter is queried twice: once for the
     * entry-to-wfid pairs used in the join, and once just to collect wfids.
     */
    private DataSet joinWfBaseQty(DataSet inAdjustSet, Set<Long> recordEntryIds, Set<Long> adjBillIds, String qtyField) {
        // 查询调整单的WFID
        QFilter adjIdF = new QFilter("id", "in", adjBillIds);
        adjIdF.and("entryentity.invbillentryid", "in", recordEntryIds);
        DataSet adjBIllDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill", "entryentity.id as entryid,entryentity.wfid as wfid", adjIdF.toArray(), null);

        DataSet wfIdDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjustbill", "entryentity.wfid as wfid", adjIdF.toArray(), null);

        Set<Long> wfIds = new HashSet<>(16);
        for (Row row : wfIdDs) {
            wfIds.add(row.getLong("wfid"));
        }

        // Rows whose entryid is absent from the bill query get a null wfid and so never match a
        // verification record.
        inAdjustSet = inAdjustSet.leftJoin(adjBIllDs)
                .on("entryid", "entryid")
                .select(inAdjustSet.getRowMeta().getFieldNames(), new String[]{"wfid"})
                .finish();
        inAdjustSet = joinWfBaseQty(inAdjustSet, wfIds, qtyField);
        return inAdjustSet;
    }

    /**
     * An empty set gets -1 added so the "in" filter is never built on an empty list. This changes
     * the caller's set.
     */
    public static DataSet getPrevAdjWfBaseQty(Set<Long> wfIds) {
        // 按wfid查询核销记录的核销数量
        if (wfIds.isEmpty()) {
            wfIds.add(-1L);
        }
        QFilter wfIdF = new QFilter("id", "in", wfIds);
        DataSet wfQtyDs = QueryServiceHelper.queryDataSet(PrevCostAdjustHelper.class.getName(), "ap_verifyrecord", "id,verifybaseqty", wfIdF.toArray(), null);
        return wfQtyDs;
    }

    /**
     * Left-joins verification quantities on wfid and rebuilds the field list so qtyField is
     * replaced by verifybaseqty where one exists. Example: qtyField "baseqty" becomes "case when
     * verifybaseqty is not null then verifybaseqty else baseqty end as baseqty". The input must
     * have wfid and qtyField columns, since indexOf returns -1 for a missing field and set would
     * then throw.
     */
    public static DataSet joinWfBaseQty(DataSet inAdjustNoSubSet, Set<Long> wfIds, String qtyField) {
        DataSet wfIdInQtyDs = getPrevAdjWfBaseQty(wfIds);
        String[] beforeFields = inAdjustNoSubSet.getRowMeta().getFieldNames();
        inAdjustNoSubSet = inAdjustNoSubSet.leftJoin(wfIdInQtyDs)
                .on("wfid", "id")
                .select(beforeFields, new String[]{"verifybaseqty"})
                .finish();
        List<String> fieldList = new ArrayList<>(Arrays.asList(beforeFields));
        int qtyIndex = fieldList.indexOf(qtyField);
        String format = "case when verifybaseqty is not null then verifybaseqty else %1$s end as %1$s";
        fieldList.set(qtyIndex, String.format(format, qtyField));
        // The final select uses only the original field names, so verifybaseqty itself is dropped
        // from the result.
        inAdjustNoSubSet = inAdjustNoSubSet.select(fieldList.toArray(new String[]{}));
        return inAdjustNoSubSet;
    }

    /**
     * Builds the select list for the adjustment-bill query: dimension fields from
     * BalanceDimFieldParser first, then fixed bill, currency and record-link fields. "id" is
     * appended directly, so the parser's string has to be empty or end with a comma. adjustamt is
     * selected twice so one copy can be summed in grouping while singleadjustamt keeps the entry's
     * own amount. caldimensionvalue starts as the constant '0'.
     */
    private String getCostAdjustBizField() {
        BalanceDimFieldParser balanceDimFieldParser = new BalanceDimFieldParser();
        StringBuilder select = new StringBuilder();
        String costAdjustFields = balanceDimFieldParser.getCostAdjustFields();
        select.append(costAdjustFields);
        select.append("id,billno,entryentity.id as entryid,calorg");
        select.append(",createtype,entryentity.adjustamt as adjustamt,entryentity.adjustamt as singleadjustamt");
        select.append(",currency as localcurrency,currency.amtprecision as amtprecision,currency.priceprecision as priceprecision");
        select.append(",entryentity.calrange as calrange,entryentity.material.group.longnumber as materialgrouplnum,'0' as caldimensionvalue");
        select.append(",entryentity.invbillid as invbillid,entryentity.invbillentryid as invbillentryid,entryentity.wfid as wfid");
        return select.toString();
    }
}
