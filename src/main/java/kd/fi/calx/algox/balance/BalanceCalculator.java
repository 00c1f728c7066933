/*
 * Both public methods turn a batch of entry ids into a TouchedInfo of dimension keys and periods,
 * and recalculate does the rest within one call. It loads the periods and totals every cost record
 * and cost adjustment of those keys and periods into one Movement per key and period code. It then
 * loads the balance rows of the touched cost accounts and materials and applies each key's periods
 * in ascending order through updatePeriodRow, which edits the loaded rows in memory with
 * setMovement, shiftRow and refreshHeadCost. Every edited or created row is saved in one save at
 * the end. The instance keeps no state between calls; what is shared lives in the TouchedInfo,
 * movement map and changed set of one call. The string key built from the getDimFields order joins
 * document rows to balance rows, so every reader must use the same field list.
 */
package kd.fi.calx.algox.balance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.BalanceDimFieldParser;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalBalanceModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 余额计算器（旧余额模型 cal_balance）。
 *
 * A balance row holds one balance dimension combination for the periods from period to endperiod,
 * both coded as year * 100 + period number; the last row of a combination is open-ended. Its head
 * carries the quantities (begin, in, out, end) and its entries the costs per cost sub-element.
 *
 * The calculator is handed the entries of cost records or cost adjustment bills whose costs have
 * just changed. It does not add the entries once more, which would count a re-calculated entry
 * twice; instead it sums again every audited cost record and cost adjustment of the touched
 * dimension combinations and periods, writes the new in and out figures into the rows of those
 * periods and moves the begin and end figures of every later row by the change.
 */
public class BalanceCalculator implements Serializable {

    private static final long serialVersionUID = 3276014781590217736L;

    private static final Log logger = LogFactory.getLog(BalanceCalculator.class);

    private static final String BALANCE_ENTITY = "cal_balance";

    private static final String COSTRECORD_ENTITY = "cal_costrecord";

    private static final String COSTADJUST_ENTITY = "cal_costadjust_subentity";

    /**
     * endperiod of the last row of a dimension combination
     */
    private static final int OPEN_END_PERIOD = 999999;

    /**
     * 按成本调整单分录更新余额。
     *
     * Adjustment bills update the old balance model only while the daily balance parameter is on;
     * under the new balance model their audit operation books them.
     *
     * @param costAdjustEntryIds 成本调整单分录ID
     */
    public void updateBalance4CostAdjust(Object[] costAdjustEntryIds) {
        // Null and empty input both return before any query, so no balance row is touched.
        if (costAdjustEntryIds == null || costAdjustEntryIds.length == 0) {
            return;
        }
        if (CalBalanceModelHelper.isNewBalance()
                || !CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DAILY_BAL)) {
            return;
        }
        // One field list serves the select, the key and later the filters and the keys of the
        // balance rows; building it once keeps every key of the call in the same field order.
        List<String> dimFields = getDimFields();
        QFilter filter = new QFilter("entryentity.id", "in", costAdjustEntryIds);
        // This gives one row per matching entry, with the head dimensions and period repeated; the
        // duplicates collapse in the sets and maps of collectTouched. buildDimSelect ends with a
        // comma, so the period alias can follow it directly.
        DataSet entries = QueryServiceHelper.queryDataSet(this.getClass().getName(), COSTADJUST_ENTITY,
                buildDimSelect(COSTADJUST_ENTITY, dimFields) + "period as periodid", filter.toArray(), null);
        // Unlike updateBalance4Others, no balance update records are written for adjustments.
        recalculate(dimFields, collectTouched(entries, dimFields));
    }

    /**
     * 按成本记录分录更新余额，并按参数记录余额更新日志。
     *
     * @param costRecordEntryIds 成本记录分录ID
     * @param source             更新来源
     */
    public void updateBalance4Others(Object[] costRecordEntryIds, BalanceSourceEnum source) {
        if (costRecordEntryIds == null || costRecordEntryIds.length == 0) {
            return;
        }
        List<String> dimFields = getDimFields();
        // Cost records keep their entries under "entry" and adjustment bills under "entryentity",
        // which is why the filter paths differ.
        QFilter filter = new QFilter("entry.id", "in", costRecordEntryIds);
        DataSet entries = QueryServiceHelper.queryDataSet(this.getClass().getName(), COSTRECORD_ENTITY,
                buildDimSelect(COSTRECORD_ENTITY, dimFields) + "period as periodid", filter.toArray(), null);
        recalculate(dimFields, collectTouched(entries, dimFields));
        // Update records are written after the balance save and for every given entry, whether or
        // not a balance row changed; the parameter is read on every call.
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.SAVE_BAL_RECORD)) {
            saveUpdateRecords(costRecordEntryIds, dimFields, source);
        }
    }

    /**
     * The balance dimensions, with cost account and material always among them because the
     * documents are read by them.
     */
    private List<String> getDimFields() {
        // The LinkedHashSet puts cost account and material first and drops them if the parser
        // returns them again. With parser fields [material, x] the list is costaccount, material,
        // x, and key parts follow this order.
        Set<String> dimFields = new LinkedHashSet<>(16);
        dimFields.add("costaccount");
        dimFields.add("material");
        dimFields.addAll(new BalanceDimFieldParser().getDimFields());
        return new ArrayList<>(dimFields);
    }

    /**
     * "path as dim," for every dimension, so the text can be followed directly by further fields.
     */
    private String buildDimSelect(String entityName, List<String> dimFields) {
        // For fields costaccount and material the result is "p1 as costaccount,p2 as material,",
        // where p1 and p2 are the paths CommonUtils gives for the entity; the aliases let Rows be
        // read by the plain dimension name.
        StringBuilder select = new StringBuilder();
        for (String dimField : dimFields) {
            select.append(CommonUtils.getFieldPath(entityName, dimField)).append(" as ").append(dimField).append(',');
        }
        return select.toString();
    }

    /**
     * Reads the dimension combinations and periods touched by the given entries.
     */
    private TouchedInfo collectTouched(DataSet entries, List<String> dimFields) {
        TouchedInfo touched = new TouchedInfo();
        for (Row row : entries) {
            // The key is built before the period check, but a row without a period adds nothing at
            // all, not even its dimension values.
            String key = buildKey(row, dimFields);
            Long periodId = row.getLong("periodid");
            if (periodId == null || periodId == 0L) {
                continue;
            }
            touched.periodIds.add(periodId);
            touched.keyPeriods.computeIfAbsent(key, k -> new HashSet<>(4)).add(periodId);
            // The dimension values of the first row of a key are kept; they fill the dimension
            // fields of any balance row created for that key.
            if (!touched.keyValues.containsKey(key)) {
                Map<String, Object> values = new HashMap<>(dimFields.size());
                for (String dimField : dimFields) {
                    values.put(dimField, row.get(dimField));
                }
                touched.keyValues.put(key, values);
            }
            // Cost accounts and materials are gathered separately, so later filters cover every
            // pairing of them; rows of pairings that were never touched are dropped by the key
            // checks.
            touched.costAccountIds.add(row.getLong("costaccount"));
            touched.materialIds.add(row.getLong("material"));
        }
        return touched;
    }

    private void recalculate(List<String> dimFields, TouchedInfo touched) {
        // No touched key means no period to recalculate, so nothing is loaded or saved.
        if (touched.keyPeriods.isEmpty()) {
            return;
        }
        // The bd_period rows give each period id its code and its period type.
        Map<Long, DynamicObject> periodMap = loadPeriods(touched.periodIds);
        // key#periodcode -> movement of all audited documents
        Map<String, Movement> movementMap = new HashMap<>(64);
        // Both sums add into the same map keyed by dimension key, "#" and period code. With key
        // parts 101 and 202 and period code 503, the map key is "101#202##503", because the key
        // already ends in "#". Adding does not depend on order, so it does not matter which sum
        // runs first.
        sumCostRecords(dimFields, touched, periodMap, movementMap);
        sumCostAdjusts(dimFields, touched, periodMap, movementMap);

        // 加载涉及的余额行，按维度组合分组并按期间排序
        QFilter balFilter = new QFilter("costaccount", "in", touched.costAccountIds);
        // Rows of every period are loaded, not only the touched ones, because the figures of all
        // later rows move with a change.
        balFilter.and("material", "in", touched.materialIds);
        DynamicObject[] balances = BusinessDataServiceHelper.load(BALANCE_ENTITY, getBalanceSelect(dimFields),
                balFilter.toArray());
        Map<String, List<DynamicObject>> keyBalanceMap = new HashMap<>(64);
        for (DynamicObject balance : balances) {
            String key = buildKey(balance, dimFields);
            // Rows of combinations that no entry touched are left out of the update.
            if (touched.keyPeriods.containsKey(key)) {
                keyBalanceMap.computeIfAbsent(key, k -> new ArrayList<>(4)).add(balance);
            }
        }

        for (List<DynamicObject> rows : keyBalanceMap.values()) {
            // updatePeriodRow scans the rows from the front and stops at the first period not
            // below the one it sets, so the rows must be in ascending period order.
            rows.sort((row1, row2) -> Integer.compare(row1.getInt("period"), row2.getInt("period")));
        }
        Set<DynamicObject> changed = new LinkedHashSet<>(64);
        for (Map.Entry<String, Set<Long>> keyEntry : touched.keyPeriods.entrySet()) {
            String key = keyEntry.getKey();
            // A combination without balance rows gets an empty list, so updating its first period
            // creates its first row.
            List<DynamicObject> rows = keyBalanceMap.computeIfAbsent(key, k -> new ArrayList<>(4));
            List<Long> periodIds = new ArrayList<>(keyEntry.getValue());
            // Periods go in ascending code order so that the shift from an earlier period reaches
            // every later row, including rows created earlier in this loop.
            periodIds.sort((p1, p2) -> Integer.compare(getPeriodCode(periodMap.get(p1)), getPeriodCode(periodMap.get(p2))));
            for (Long periodId : periodIds) {
                DynamicObject period = periodMap.get(periodId);
                int periodCode = getPeriodCode(period);
                Movement movement = movementMap.get(key + "#" + periodCode);
                // When no documents are left for the key in that period, an empty Movement clears
                // the in and out figures of an existing row and moves the later rows back by the
                // old net.
                if (movement == null) {
                    movement = new Movement();
                }
                updatePeriodRow(rows, touched.keyValues.get(key), dimFields, period, periodCode, movement, changed);
            }
        }
        // All changed rows go to the database in one save; a row object added for several periods
        // is held once by the set.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        logger.info("BalanceCalculator-updated balance rows:" + changed.size());
    }

    /**
     * Sets the movement of one period into the rows of one dimension combination. The rows are in
     * period order and stay so.
     */
    private void updatePeriodRow(List<DynamicObject> rows, Map<String, Object> keyValues, List<String> dimFields,
                                 DynamicObject period, int periodCode, Movement movement, Set<DynamicObject> changed) {
        // Example: with rows of period codes 501 and 505 and code 503, the scan stops at index 1.
        // Since 505 is not 503 there is no current row, and the row of 501 becomes the previous
        // one.
        int index = 0;
        while (index < rows.size() && rows.get(index).getInt("period") < periodCode) {
            index++;
        }
        // Only an exact start period counts; a row whose range merely covers the period is split
        // by creating a new row.
        DynamicObject current = index < rows.size() && rows.get(index).getInt("period") == periodCode ? rows.get(index) : null;
        BigDecimal deltaQty;
        Map<Long, BigDecimal> deltaCost = new HashMap<>(8);
        if (current != null) {
            // 原有本期发生额与新发生额之差
            BigDecimal oldNetQty = current.getBigDecimal("periodinqty").subtract(current.getBigDecimal("periodoutqty"));
            deltaQty = movement.inQty.subtract(movement.outQty).subtract(oldNetQty);
            for (DynamicObject entry : current.getDynamicObjectCollection("entryentity")) {
                long elementId = entry.getLong("costsubelement");
                BigDecimal oldNet = entry.getBigDecimal("sub_periodinactualcost")
                        .subtract(entry.getBigDecimal("sub_periodoutactualcost"));
                // Each element starts at minus its old net and then gains its new net, so an
                // element with old figures but no new ones ends at minus its old net.
                deltaCost.merge(elementId, oldNet.negate(), BigDecimal::add);
            }
            for (Long elementId : movement.getElementIds()) {
                deltaCost.merge(elementId, movement.getInCost(elementId).subtract(movement.getOutCost(elementId)), BigDecimal::add);
            }
            setMovement(current, movement);
            // The begin figures stay and only the end moves by the change of the net; the zero
            // begin delta and the empty map leave the begin figures alone.
            shiftRow(current, BigDecimal.ZERO, deltaQty, Collections.emptyMap(), deltaCost);
            changed.add(current);
        } else {
            // An empty movement creates no row and returns before the loop over later rows, which
            // then have nothing to move.
            if (movement.isEmpty()) {
                return;
            }
            DynamicObject previous = index > 0 ? rows.get(index - 1) : null;
            DynamicObject next = index < rows.size() ? rows.get(index) : null;
            DynamicObject newRow = BusinessDataServiceHelper.newDynamicObject(BALANCE_ENTITY);
            for (String dimField : dimFields) {
                newRow.set(dimField, keyValues.get(dimField));
            }
            newRow.set("period", periodCode);
            Map<Long, BigDecimal> beginCost = new HashMap<>(8);
            BigDecimal beginQty = BigDecimal.ZERO;
            if (previous != null) {
                // The new row begins where the previous row ended; with no previous row it begins
                // at zero.
                beginQty = previous.getBigDecimal("periodendqty");
                for (DynamicObject entry : previous.getDynamicObjectCollection("entryentity")) {
                    beginCost.put(entry.getLong("costsubelement"), entry.getBigDecimal("sub_periodendactualcost"));
                }
            }
            // The new row takes over the rest of the range the previous row covered.
            if (previous != null && previous.getInt("endperiod") >= periodCode) {
                // Example: for a previous row 501 with endperiod 999999 and new code 503, the new
                // row takes 999999 and the previous row ends at the period before 503.
                newRow.set("endperiod", previous.getInt("endperiod"));
            } else if (next != null) {
                // The previous row ended before this period, so the new row ends just before the
                // next row starts.
                newRow.set("endperiod", getPreviousPeriodCode(next.getInt("period"), period));
            } else {
                // No earlier row reaches this period and no row follows, so the new row is
                // open-ended.
                newRow.set("endperiod", OPEN_END_PERIOD);
            }
            if (previous != null) {
                // The previous row always ends right before the new row's period, whether its old
                // end lay after that period or before it.
                previous.set("endperiod", getPreviousPeriodCode(periodCode, period));
                changed.add(previous);
            }
            newRow.set("periodbeginqty", beginQty);
            // Begin and end start equal; shiftRow below adds the net movement to the end only.
            newRow.set("periodendqty", beginQty);
            for (Map.Entry<Long, BigDecimal> entry : beginCost.entrySet()) {
                DynamicObject newEntry = getElementEntry(newRow, entry.getKey());
                newEntry.set("sub_periodbeginactualcost", entry.getValue());
                newEntry.set("sub_periodendactualcost", entry.getValue());
            }
            setMovement(newRow, movement);
            // With no old figures the change is the whole net movement, and the same deltas then
            // move the later rows.
            deltaQty = movement.inQty.subtract(movement.outQty);
            for (Long elementId : movement.getElementIds()) {
                deltaCost.put(elementId, movement.getInCost(elementId).subtract(movement.getOutCost(elementId)));
            }
            shiftRow(newRow, BigDecimal.ZERO, deltaQty, Collections.emptyMap(), deltaCost);
            // Inserting at the scan index keeps the list in period order for the next period of
            // this key.
            rows.add(index, newRow);
            changed.add(newRow);
        }
        // 以后期间的期初、期末随之变动
        for (int i = index + 1; i < rows.size(); i++) {
            DynamicObject later = rows.get(i);
            // Begin and end move by the same delta. Example: deltaQty 2 moves a later row's begin
            // from 6 to 8 and its end from 9 to 11, and costs move per element the same way.
            shiftRow(later, deltaQty, deltaQty, deltaCost, deltaCost);
            changed.add(later);
        }
    }

    /**
     * Writes the in and out figures of the movement into the row, replacing the old ones.
     */
    private void setMovement(DynamicObject balance, Movement movement) {
        balance.set("periodinqty", movement.inQty);
        balance.set("periodoutqty", movement.outQty);
        // Zeroing every element first means an element missing from the new movement drops to zero
        // instead of keeping its old figures; its entry stays.
        for (DynamicObject entry : balance.getDynamicObjectCollection("entryentity")) {
            entry.set("sub_periodinactualcost", BigDecimal.ZERO);
            entry.set("sub_periodoutactualcost", BigDecimal.ZERO);
        }
        for (Long elementId : movement.getElementIds()) {
            DynamicObject entry = getElementEntry(balance, elementId);
            entry.set("sub_periodinactualcost", movement.getInCost(elementId));
            entry.set("sub_periodoutactualcost", movement.getOutCost(elementId));
        }
        // Head costs follow the element entries, while the head quantities are set directly above.
        refreshHeadCost(balance);
    }

    /**
     * Moves the begin and end figures of a row by the given changes and refreshes the head costs.
     */
    private void shiftRow(DynamicObject balance, BigDecimal beginQtyDelta, BigDecimal endQtyDelta,
                          Map<Long, BigDecimal> beginCostDelta, Map<Long, BigDecimal> endCostDelta) {
        // Quantities live only on the head; costs are kept per element, and the head cost is
        // recomputed from them afterwards.
        balance.set("periodbeginqty", balance.getBigDecimal("periodbeginqty").add(beginQtyDelta));
        balance.set("periodendqty", balance.getBigDecimal("periodendqty").add(endQtyDelta));
        for (Map.Entry<Long, BigDecimal> entry : beginCostDelta.entrySet()) {
            // An element new to this row gets a zero entry first, so the delta becomes its figure.
            DynamicObject elementEntry = getElementEntry(balance, entry.getKey());
            elementEntry.set("sub_periodbeginactualcost",
                    elementEntry.getBigDecimal("sub_periodbeginactualcost").add(entry.getValue()));
        }
        for (Map.Entry<Long, BigDecimal> entry : endCostDelta.entrySet()) {
            DynamicObject elementEntry = getElementEntry(balance, entry.getKey());
            elementEntry.set("sub_periodendactualcost",
                    elementEntry.getBigDecimal("sub_periodendactualcost").add(entry.getValue()));
        }
        refreshHeadCost(balance);
    }

    /**
     * Head costs are the sums of the element costs.
     */
    private void refreshHeadCost(DynamicObject balance) {
        // Only the four head cost fields are rebuilt, from the entries as they stand; the
        // quantities are not touched.
        BigDecimal begin = BigDecimal.ZERO;
        BigDecimal in = BigDecimal.ZERO;
        BigDecimal out = BigDecimal.ZERO;
        BigDecimal end = BigDecimal.ZERO;
        for (DynamicObject entry : balance.getDynamicObjectCollection("entryentity")) {
            begin = begin.add(entry.getBigDecimal("sub_periodbeginactualcost"));
            in = in.add(entry.getBigDecimal("sub_periodinactualcost"));
            out = out.add(entry.getBigDecimal("sub_periodoutactualcost"));
            end = end.add(entry.getBigDecimal("sub_periodendactualcost"));
        }
        balance.set("periodbeginactualcost", begin);
        balance.set("periodinactualcost", in);
        balance.set("periodoutactualcost", out);
        balance.set("periodendactualcost", end);
    }

    /**
     * The entry of the cost sub-element, added with zero figures when the row has none yet.
     */
    private DynamicObject getElementEntry(DynamicObject balance, Long elementId) {
        DynamicObjectCollection entries = balance.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            // Unboxing to long compares the id values, not Long objects.
            if (entry.getLong("costsubelement") == elementId.longValue()) {
                return entry;
            }
        }
        // A new entry starts at zero in all four figures, so the additions in shiftRow and the
        // sets in setMovement can work on it.
        DynamicObject entry = entries.addNew();
        entry.set("costsubelement", elementId);
        entry.set("sub_periodbeginactualcost", BigDecimal.ZERO);
        entry.set("sub_periodinactualcost", BigDecimal.ZERO);
        entry.set("sub_periodoutactualcost", BigDecimal.ZERO);
        entry.set("sub_periodendactualcost", BigDecimal.ZERO);
        return entry;
    }

    private String getBalanceSelect(List<String> dimFields) {
        StringBuilder select = new StringBuilder("id,period,endperiod,periodbeginqty,periodinqty,periodoutqty,periodendqty,"
                + "periodbeginactualcost,periodinactualcost,periodoutactualcost,periodendactualcost,"
                + "entryentity.costsubelement,entryentity.sub_periodbeginactualcost,entryentity.sub_periodinactualcost,"
                + "entryentity.sub_periodoutactualcost,entryentity.sub_periodendactualcost");
        // Dimension fields are selected by their own names, which buildKey(DynamicObject) reads
        // back; reference dimensions arrive as objects, and normalize reduces them to their ids.
        for (String dimField : dimFields) {
            select.append(',').append(dimField);
        }
        return select.toString();
    }

    /**
     * Sums the audited cost records of the touched periods. The quantity of an entry is counted
     * once, however many cost sub-elements it has; quantities and costs are signed by signnum.
     */
    private void sumCostRecords(List<String> dimFields, TouchedInfo touched, Map<Long, DynamicObject> periodMap,
                                Map<String, Movement> movementMap) {
        QFilter filter = new QFilter("costaccount", "in", touched.costAccountIds);
        filter.and(CommonUtils.getFieldPath(COSTRECORD_ENTITY, "material"), "in", touched.materialIds);
        // Only documents of the touched periods, cost accounts and materials with bill status C
        // are read; the key check below drops the other combinations of these ids.
        filter.and("period", "in", touched.periodIds);
        filter.and("billstatus", "=", "C");
        String select = buildDimSelect(COSTRECORD_ENTITY, dimFields)
                + "period as periodid,calbilltype,entry.id as entryid,entry.baseqty as baseqty,entry.signnum as signnum,"
                + "entry.subentrycostelement.costsubelement as elementid,entry.subentrycostelement.sub_actualcost as cost";
        DataSet records = QueryServiceHelper.queryDataSet(this.getClass().getName(), COSTRECORD_ENTITY, select,
                filter.toArray(), null);
        // A record row is one cost sub-element of one entry, so an entry's quantity repeats on
        // every element row, and add returns true only the first time an entry id is seen.
        // Example: an out entry of quantity 5 with signnum -1 and elements costing 30 and 20 adds
        // -5 once, then -30 and -20.
        Set<Long> countedEntryIds = new HashSet<>(256);
        for (Row row : records) {
            String key = buildKey(row, dimFields);
            if (!touched.keyPeriods.containsKey(key)) {
                continue;
            }
            Long periodId = row.getLong("periodid");
            Movement movement = movementMap.computeIfAbsent(key + "#" + getPeriodCode(periodMap.get(periodId)),
                    k -> new Movement());
            // A missing signnum counts as 1.
            BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum") == null ? 1 : row.getInteger("signnum"));
            // Any calbilltype other than IN counts as out-bound.
            boolean isIn = "IN".equals(row.getString("calbilltype"));
            if (countedEntryIds.add(row.getLong("entryid"))) {
                BigDecimal qty = nvl(row.getBigDecimal("baseqty")).multiply(signnum);
                movement.addQty(isIn, qty);
            }
            Long elementId = row.getLong("elementid");
            // A row without an element still counts its quantity but adds no cost.
            if (elementId != null && elementId != 0L) {
                movement.addCost(isIn, elementId, nvl(row.getBigDecimal("cost")).multiply(signnum));
            }
        }
    }

    /**
     * Sums the audited cost adjustments of the touched periods. Business type A adjusts the
     * in-bound side, every other type the out-bound side; adjustments carry no quantity.
     */
    private void sumCostAdjusts(List<String> dimFields, TouchedInfo touched, Map<Long, DynamicObject> periodMap,
                                Map<String, Movement> movementMap) {
        QFilter filter = new QFilter("costaccount", "in", touched.costAccountIds);
        filter.and(CommonUtils.getFieldPath(COSTADJUST_ENTITY, "material"), "in", touched.materialIds);
        filter.and("period", "in", touched.periodIds);
        filter.and("billstatus", "=", "C");
        String select = buildDimSelect(COSTADJUST_ENTITY, dimFields)
                + "period as periodid,biztype,entryentity.signnum as signnum,"
                + "entryentity.subentryentity.costsubelement as elementid,entryentity.subentryentity.sub_adjustamt as cost";
        DataSet adjusts = QueryServiceHelper.queryDataSet(this.getClass().getName(), COSTADJUST_ENTITY, select,
                filter.toArray(), null);
        for (Row row : adjusts) {
            String key = buildKey(row, dimFields);
            if (!touched.keyPeriods.containsKey(key)) {
                continue;
            }
            Long elementId = row.getLong("elementid");
            // Rows without a cost sub-element carry no amount to add and are skipped.
            if (elementId == null || elementId == 0L) {
                continue;
            }
            Long periodId = row.getLong("periodid");
            Movement movement = movementMap.computeIfAbsent(key + "#" + getPeriodCode(periodMap.get(periodId)),
                    k -> new Movement());
            BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum") == null ? 1 : row.getInteger("signnum"));
            // Only costs are added, with no addQty call, so the movement's quantities stay as the
            // cost records set them.
            movement.addCost("A".equals(row.getString("biztype")), elementId, nvl(row.getBigDecimal("cost")).multiply(signnum));
        }
    }

    /**
     * Writes one balance update record per cost record entry, with its in or out quantity and its
     * costs per cost sub-element.
     */
    private void saveUpdateRecords(Object[] costRecordEntryIds, List<String> dimFields, BalanceSourceEnum source) {
        // The entries are read again by entry id, without the status filter of the sums, giving
        // one row per cost sub-element.
        QFilter filter = new QFilter("entry.id", "in", costRecordEntryIds);
        String select = buildDimSelect(COSTRECORD_ENTITY, dimFields)
                + "id,billno,period as periodid,calbilltype,entry.id as entryid,entry.baseqty as baseqty,entry.signnum as signnum,"
                + "entry.subentrycostelement.costsubelement as elementid,entry.subentrycostelement.sub_actualcost as cost";
        DataSet records = QueryServiceHelper.queryDataSet(this.getClass().getName(), COSTRECORD_ENTITY, select,
                filter.toArray(), null);
        // All records of one call share the same user and time.
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        Map<Long, DynamicObject> recordMap = new LinkedHashMap<>(costRecordEntryIds.length);
        for (Row row : records) {
            Long entryId = row.getLong("entryid");
            BigDecimal signnum = BigDecimal.valueOf(row.getInteger("signnum") == null ? 1 : row.getInteger("signnum"));
            // The first row of an entry creates its record with the head fields and the signed
            // quantity; later rows of the same entry only add element lines.
            DynamicObject updateRecord = recordMap.get(entryId);
            if (updateRecord == null) {
                updateRecord = BusinessDataServiceHelper.newDynamicObject("cal_balance_updaterecord");
                updateRecord.set("billno", row.get("billno"));
                updateRecord.set("billentity", "cal_costrecord_subentity");
                updateRecord.set("period", row.get("periodid"));
                updateRecord.set("inorout", row.get("calbilltype"));
                updateRecord.set("billid", row.get("id"));
                updateRecord.set("billentryid", entryId);
                updateRecord.set("user", userId);
                updateRecord.set("baseqty", nvl(row.getBigDecimal("baseqty")).multiply(signnum));
                updateRecord.set("actualcost", BigDecimal.ZERO);
                updateRecord.set("source", source.getValue());
                updateRecord.set("updatetime", now);
                for (String dimField : dimFields) {
                    updateRecord.set(dimField, row.get(dimField));
                }
                recordMap.put(entryId, updateRecord);
            }
            Long elementId = row.getLong("elementid");
            if (elementId == null || elementId == 0L) {
                continue;
            }
            BigDecimal cost = nvl(row.getBigDecimal("cost")).multiply(signnum);
            DynamicObject entry = updateRecord.getDynamicObjectCollection("entryentity").addNew();
            entry.set("costsubelement", elementId);
            entry.set("subactualcost", cost);
            // The record's actualcost is the sum of its element lines: elements of 30 and 20 with
            // signnum -1 give -50.
            updateRecord.set("actualcost", updateRecord.getBigDecimal("actualcost").add(cost));
        }
        if (!recordMap.isEmpty()) {
            SaveServiceHelper.save(recordMap.values().toArray(new DynamicObject[0]));
        }
    }

    private Map<Long, DynamicObject> loadPeriods(Set<Long> periodIds) {
        Map<Long, DynamicObject> periodMap = new HashMap<>(periodIds.size());
        // periodtype is loaded for getPreviousPeriodCode, which looks periods up within one type.
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,periodyear,periodnumber,periodtype",
                new QFilter("id", "in", periodIds).toArray());
        for (DynamicObject period : periods) {
            periodMap.put(period.getLong("id"), period);
        }
        return periodMap;
    }

    /**
     * 期间编码：年 * 100 + 期间号
     */
    private int getPeriodCode(DynamicObject period) {
        // Example: year 5 and period 3 give 503; codes sort in period order as long as the period
        // numbers stay below 100.
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }

    /**
     * The code of the period before the one with the given code, in the period type of the given
     * period. Without an earlier period the code itself minus one is used, which lies before every
     * period of that year.
     */
    private int getPreviousPeriodCode(int periodCode, DynamicObject samplePeriod) {
        // The code is split back into its parts: 503 gives year 5 and number 3.
        QFilter filter = new QFilter("periodtype", "=", samplePeriod.getLong("periodtype"));
        filter.and("periodyear", "=", periodCode / 100);
        filter.and("periodnumber", "=", periodCode % 100);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", filter.toArray());
        if (period != null) {
            DynamicObject previous = PeriodHelper.getPreviousPeriod(period.getLong("id"));
            if (previous != null) {
                return getPeriodCode(previous);
            }
        }
        // Example: 503 with no period found gives 502.
        return periodCode - 1;
    }

    private String buildKey(Row row, List<String> dimFields) {
        StringBuilder key = new StringBuilder();
        for (String dimField : dimFields) {
            // Every part ends with "#", so the values 101, empty and 7 give "101##7#". Both
            // overloads must build equal strings so that document rows and balance rows match.
            key.append(normalize(row.get(dimField))).append('#');
        }
        return key.toString();
    }

    /**
     * Builds the same parts as the Row form, read from a loaded balance row.
     */
    private String buildKey(DynamicObject balance, List<String> dimFields) {
        StringBuilder key = new StringBuilder();
        for (String dimField : dimFields) {
            key.append(normalize(balance.get(dimField))).append('#');
        }
        return key.toString();
    }

    /**
     * Reference values count by their id; an empty reference (null or id 0) and an empty text are
     * the same empty value.
     */
    private String normalize(Object value) {
        if (value instanceof DynamicObject) {
            // A reference counts by its primary key.
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "";
        }
        // The BigDecimal check keeps fractions: 0.5 has a longValue of 0 but a signum of 1, so it
        // stays "0.5"; only numbers equal to zero become the same key part as null.
        if (value instanceof Number && ((Number) value).longValue() == 0L
                && new BigDecimal(value.toString()).signum() == 0) {
            return "";
        }
        // Trimming makes " A" and "A" the same key part.
        return value.toString().trim();
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * The dimension combinations and periods touched by a call, with the filter values to read
     * their documents.
     */
    private static final class TouchedInfo {
        /**
         * The order in which keys first appear decides the order in which they are recalculated.
         */
        private final Map<String, Set<Long>> keyPeriods = new LinkedHashMap<>(64);
        /**
         * The dimension values of the first row of each key.
         */
        private final Map<String, Map<String, Object>> keyValues = new HashMap<>(64);
        /**
         * Filter values for the period, cost account and material conditions of the document and
         * balance queries.
         */
        private final Set<Long> periodIds = new HashSet<>(8);
        private final Set<Long> costAccountIds = new HashSet<>(8);
        private final Set<Long> materialIds = new HashSet<>(64);
    }

    /**
     * In and out figures of one dimension combination in one period.
     */
    private static final class Movement {
        /**
         * Signed totals, so a Movement may hold negative figures.
         */
        private BigDecimal inQty = BigDecimal.ZERO;
        private BigDecimal outQty = BigDecimal.ZERO;
        private final Map<Long, BigDecimal> inCost = new HashMap<>(8);
        private final Map<Long, BigDecimal> outCost = new HashMap<>(8);

        private void addQty(boolean isIn, BigDecimal qty) {
            if (isIn) {
                inQty = inQty.add(qty);
            } else {
                outQty = outQty.add(qty);
            }
        }

        private void addCost(boolean isIn, Long elementId, BigDecimal cost) {
            if (isIn) {
                inCost.merge(elementId, cost, BigDecimal::add);
            } else {
                outCost.merge(elementId, cost, BigDecimal::add);
            }
        }

        private Set<Long> getElementIds() {
            // In-bound elements come first, then out-bound ones not already in the set.
            Set<Long> elementIds = new LinkedHashSet<>(inCost.keySet());
            elementIds.addAll(outCost.keySet());
            return elementIds;
        }

        private BigDecimal getInCost(Long elementId) {
            return nvl(inCost.get(elementId));
        }

        private BigDecimal getOutCost(Long elementId) {
            return nvl(outCost.get(elementId));
        }

        private boolean isEmpty() {
            // An element whose total is zero still has a key, so such a movement is not empty and
            // can create a row.
            return inQty.signum() == 0 && outQty.signum() == 0 && getElementIds().isEmpty();
        }
    }
}
