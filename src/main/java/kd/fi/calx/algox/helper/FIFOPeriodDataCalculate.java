/*
 * Works on the FIFO data of one cost account for its current period, limited by buildFilter to the
 * optional range and materials. calculate rolls cal_balance_fifo layers forward, and
 * calFIFOPeriodBal rebuilds cal_balance_fifo_period layers from the previous period.
 * handlePreCostAdjustBills regenerates out-bound adjustment bills for earlier receipts: it first
 * removes the bills of a previous run and takes them out of the balance, then saves, audits and
 * books new ones through one BalanceCalculator. Each public method looks up the current period
 * itself and does nothing when there is none. handlePreCostAdjustBills reads the current-period
 * begin quantities of cal_balance_fifo_period, which calFIFOPeriodBal sets.
 */
package kd.fi.calx.algox.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.balance.BalanceCalculator;

/**
 * 先进先出期初数据处理。
 *
 * Prepares the FIFO layers of one cost account (optionally one calculation range and a set of
 * materials; an empty set means all materials) before an out-bound calculation:
 * <ul>
 * <li>calculate: the layers of cal_balance_fifo become the opening of the account's current
 * period, read by the FIFO (in time) calculation from their end figures.</li>
 * <li>calFIFOPeriodBal: the period FIFO layers of the current period in cal_balance_fifo_period
 * take the end figures of the period before as their begin figures.</li>
 * <li>handlePreCostAdjustBills: the part of a current-period adjustment of an earlier in-bound
 * record that belongs to quantity issued before this period is passed out by a generated "V"
 * adjustment bill, so only the part of the quantity still in stock stays in its layer.</li>
 * </ul>
 */
public class FIFOPeriodDataCalculate {

    private static final Log logger = LogFactory.getLog(FIFOPeriodDataCalculate.class);

    private static final String FIFO_BALANCE_ENTITY = "cal_balance_fifo";

    private static final String FIFO_PERIOD_BALANCE_ENTITY = "cal_balance_fifo_period";

    private static final String COSTADJUST_ENTITY = "cal_costadjust_subentity";

    /**
     * The account whose current period every method works on; it is also the first term of every
     * filter.
     */
    private final Long costAccountId;

    private final Long calRangeId;

    private final Set<Long> materialIds;

    /**
     * @param costAccountId 成本账簿
     * @param calRangeId    核算范围，为空时不限
     * @param materialIds   物料，为空时不限
     */
    public FIFOPeriodDataCalculate(Long costAccountId, Long calRangeId, Set<Long> materialIds) {
        this.costAccountId = costAccountId;
        this.calRangeId = calRangeId;
        this.materialIds = materialIds;
    }

    /**
     * 计算先进先出（实时）期初：
     *
     * Layers of the current period go back to their begin figures, which undoes an earlier
     * calculation of the period; layers it created (zero begin figures) are removed and will be
     * created again. Layers of an earlier period are carried into the current one: their end
     * figures become the begin figures, and used-up layers are removed.
     */
    public void calculate() {
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod == null) {
            return;
        }
        long currentPeriodId = currentPeriod.getLong("id");
        // All layers of the account in scope are loaded whatever their period, so current and
        // older layers are handled in one pass; the empty prefix is used because these fields sit
        // on the header.
        DynamicObject[] records = BusinessDataServiceHelper.load(FIFO_BALANCE_ENTITY,
                "id,period,beginqty,begincost,endqty,endcost", buildFilter("").toArray());
        List<Object> deleteIds = new ArrayList<>(16);
        List<DynamicObject> saveRecords = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            BigDecimal beginQty = record.getBigDecimal("beginqty");
            BigDecimal beginCost = record.getBigDecimal("begincost");
            BigDecimal endQty = record.getBigDecimal("endqty");
            BigDecimal endCost = record.getBigDecimal("endcost");
            // A current-period layer with begin 5/50 and end 2/20 is reset to end 5/50; layers
            // whose end already equals their begin are not saved again.
            if (record.getLong("period") == currentPeriodId) {
                if (beginQty.signum() == 0 && beginCost.signum() == 0) {
                    deleteIds.add(record.getPkValue());
                } else if (endQty.compareTo(beginQty) != 0 || endCost.compareTo(beginCost) != 0) {
                    record.set("endqty", beginQty);
                    record.set("endcost", beginCost);
                    saveRecords.add(record);
                }
            } else if (endQty.signum() == 0 && endCost.signum() == 0) {
                deleteIds.add(record.getPkValue());
            } else {
                // A layer ending the period before at 3 units and 30 cost becomes a current-period
                // layer with begin 3/30; its end figures are left as they are and already equal
                // the new begin.
                record.set("beginqty", endQty);
                record.set("begincost", endCost);
                record.set("period", currentPeriodId);
                saveRecords.add(record);
            }
        }
        // Deletes run before saves, and either list may be empty.
        saveAndDelete(FIFO_BALANCE_ENTITY, saveRecords, deleteIds);
        logger.info("FIFOPeriodDataCalculate-calculate costaccount:" + costAccountId + ",saved:" + saveRecords.size()
                + ",deleted:" + deleteIds.size());
    }

    /**
     * 计算先进先出（月末）期初：
     *
     * When the period before the current one has layers left, the records of the current period
     * are built anew from them, begin and end figures both set to the end figures of the period
     * before. Without them the current period keeps the begin figures of its own records (an
     * opening entered for the first period), its end figures go back to them and the layers created
     * by an earlier calculation are removed.
     */
    public void calFIFOPeriodBal() {
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod == null) {
            return;
        }
        long currentPeriodId = currentPeriod.getLong("id");
        // Only current-period records in scope are loaded here; below they are either replaced or
        // reset.
        QFilter currentFilter = buildFilter("");
        currentFilter.and("period", "=", currentPeriodId);
        DynamicObject[] currentRecords = BusinessDataServiceHelper.load(FIFO_PERIOD_BALANCE_ENTITY,
                "id,period,beginqty,begincost,endqty,endcost", currentFilter.toArray());
        List<Object> deleteIds = new ArrayList<>(16);
        List<DynamicObject> saveRecords = new ArrayList<>(16);
        // The previous period is looked up from the current period id, not from the account.
        DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(currentPeriodId);
        if (previousPeriod != null) {
            QFilter previousFilter = buildFilter("");
            previousFilter.and("period", "=", previousPeriod.getLong("id"));
            // Only previous layers with a nonzero end quantity or a nonzero end cost are carried,
            // so fully used layers disappear.
            QFilter notEmpty = new QFilter("endqty", "<>", 0);
            notEmpty.or("endcost", "<>", 0);
            previousFilter.and(notEmpty);
            // loadFull returns complete objects, so every property can be copied below.
            DynamicObject[] previousRecords = loadFull(FIFO_PERIOD_BALANCE_ENTITY, previousFilter);
            if (previousRecords.length > 0) {
                // When there is something to carry, all current records in scope are deleted and
                // replaced, including an opening entered directly for this period.
                for (DynamicObject record : currentRecords) {
                    deleteIds.add(record.getPkValue());
                }
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(FIFO_PERIOD_BALANCE_ENTITY);
                for (DynamicObject previous : previousRecords) {
                    DynamicObject record = BusinessDataServiceHelper.newDynamicObject(FIFO_PERIOD_BALANCE_ENTITY);
                    // Every non-collection property except id is copied, so the new record keeps
                    // the layer's dimensions and gets its own id on save; collection properties
                    // are not copied.
                    for (IDataEntityProperty property : entityType.getProperties()) {
                        String name = property.getName();
                        if ("id".equals(name) || property instanceof ICollectionProperty) {
                            continue;
                        }
                        record.set(name, previous.get(name));
                    }
                    // A previous end of 4 units and 40 cost gives begin and end of 4/40 in the
                    // current period.
                    record.set("period", currentPeriodId);
                    record.set("beginqty", previous.getBigDecimal("endqty"));
                    record.set("begincost", previous.getBigDecimal("endcost"));
                    record.set("endqty", previous.getBigDecimal("endqty"));
                    record.set("endcost", previous.getBigDecimal("endcost"));
                    saveRecords.add(record);
                }
                saveAndDelete(FIFO_PERIOD_BALANCE_ENTITY, saveRecords, deleteIds);
                return;
            }
        }
        // Reached when there is no previous period or it has no layers left.
        for (DynamicObject record : currentRecords) {
            BigDecimal beginQty = record.getBigDecimal("beginqty");
            BigDecimal beginCost = record.getBigDecimal("begincost");
            // Unlike calculate, every remaining record is saved here even if its end already
            // equals its begin.
            if (beginQty.signum() == 0 && beginCost.signum() == 0) {
                deleteIds.add(record.getPkValue());
            } else {
                record.set("endqty", beginQty);
                record.set("endcost", beginCost);
                saveRecords.add(record);
            }
        }
        saveAndDelete(FIFO_PERIOD_BALANCE_ENTITY, saveRecords, deleteIds);
    }

    /**
     * 处理前期成本调整单（先进先出月末）。
     *
     * The "V" bills generated by an earlier run for this period are unaudited and deleted first.
     * Then, for each audited in-bound adjustment of this period on a period FIFO cost record of an
     * earlier period, the issued share is (record quantity - quantity of its layer at the begin of
     * this period) / record quantity. That share of every element amount is passed out by an
     * out-bound "V" bill made from the adjustment. For example, 100 adjusted on a receipt of 10 of
     * which 4 are left gives a bill of 60.
     */
    public void handlePreCostAdjustBills() {
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if (currentPeriod == null) {
            return;
        }
        long currentPeriodId = currentPeriod.getLong("id");
        BalanceCalculator balanceCalculator = new BalanceCalculator();
        // Bills of a previous run are removed before new ones are built, so repeated runs for a
        // period replace them rather than add to them.
        deletePrevAdjustBills(currentPeriodId, balanceCalculator);

        // 本期对以前期间入库的入库调整
        QFilter inFilter = buildFilter("entryentity.");
        inFilter.and("period", "=", currentPeriodId);
        // Bills made by this method are excluded, so it does not take its own output as input.
        inFilter.and("createtype", "<>", CostAdjustInfo.CREATETYPE_PREV);
        inFilter.and("biztype", "=", CostAdjustInfo.CALLTYPE_IN);
        inFilter.and("billstatus", "=", "C");
        inFilter.and("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
        inFilter.and("entryentity.invbizentityobject", "=", "cal_costrecord_subentity");
        DataSet adjustSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), COSTADJUST_ENTITY,
                "id,entryentity.id as entryid,entryentity.invbillentryid as invbillentryid,currency.amtprecision as amtprecision,"
                        + "entryentity.subentryentity.costsubelement as elementid,entryentity.subentryentity.sub_adjustamt as cost",
                inFilter.toArray(), null);
        // Keyed by adjustment entry id, in the order rows arrive, which sets the order in which
        // bills are generated.
        Map<Long, InAdjust> inAdjustMap = new LinkedHashMap<>(16);
        for (Row row : adjustSet) {
            Long entryId = row.getLong("entryid");
            InAdjust inAdjust = inAdjustMap.get(entryId);
            if (inAdjust == null) {
                // Amount precision falls back to 2 when the currency supplies none.
                Integer amtPrecision = row.getInteger("amtprecision");
                inAdjust = new InAdjust(row.getLong("id"), entryId, row.getLong("invbillentryid"),
                        amtPrecision == null ? 2 : amtPrecision);
                inAdjustMap.put(entryId, inAdjust);
            }
            Long elementId = row.getLong("elementid");
            BigDecimal cost = row.getBigDecimal("cost");
            // Each row is one sub-element line, and amounts of the same element on one entry are
            // summed, so 30 and 20 give 50; a row without an element or amount still creates the
            // entry.
            if (elementId != null && elementId != 0L && cost != null) {
                inAdjust.cost.merge(elementId, cost, BigDecimal::add);
            }
        }
        // With no qualifying adjustment the method ends here; bills of a previous run were already
        // removed above.
        if (inAdjustMap.isEmpty()) {
            return;
        }
        Set<Long> recordEntryIds = new HashSet<>(inAdjustMap.size());
        Set<Long> elementIds = new HashSet<>(8);
        for (InAdjust inAdjust : inAdjustMap.values()) {
            recordEntryIds.add(inAdjust.recordEntryId);
            elementIds.addAll(inAdjust.cost.keySet());
        }
        // 以前期间入库记录的数量
        QFilter recordFilter = new QFilter("entry.id", "in", recordEntryIds);
        // Only records of other periods count, so an adjustment of a receipt booked in this period
        // gets no quantity and is skipped below.
        recordFilter.and("period", "<>", currentPeriodId);
        DataSet recordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costrecord",
                "entry.id as entryid,entry.baseqty as baseqty", recordFilter.toArray(), null);
        Map<Long, BigDecimal> recordQtyMap = new HashMap<>(recordEntryIds.size());
        for (Row row : recordSet) {
            BigDecimal qty = row.getBigDecimal("baseqty");
            // The absolute value is stored, so a record with a negative quantity still gives a
            // positive base; null counts as 0.
            recordQtyMap.put(row.getLong("entryid"), qty == null ? BigDecimal.ZERO : qty.abs());
        }
        // 入库层次在本期期初的剩余数量
        QFilter layerFilter = new QFilter("costaccount", "=", costAccountId);
        // Layers are filtered only by account, current period and record entry id.
        layerFilter.and("period", "=", currentPeriodId);
        layerFilter.and("billentryid", "in", recordEntryIds);
        DataSet layerSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), FIFO_PERIOD_BALANCE_ENTITY,
                "billentryid,beginqty", layerFilter.toArray(), null);
        Map<Long, BigDecimal> openQtyMap = new HashMap<>(recordEntryIds.size());
        for (Row row : layerSet) {
            BigDecimal qty = row.getBigDecimal("beginqty");
            // The quantity is repeated on the record of every element of a layer.
            openQtyMap.merge(row.getLong("billentryid"), qty == null ? BigDecimal.ZERO : qty, BigDecimal::max);
        }

        Map<Long, CostSubElement> subElementMap = loadSubElements(elementIds);
        List<CostAdjustInfo> adjustInfos = new ArrayList<>(16);
        for (InAdjust inAdjust : inAdjustMap.values()) {
            BigDecimal recordQty = recordQtyMap.get(inAdjust.recordEntryId);
            // A missing or zero record quantity skips the entry, which also prevents division by
            // zero below.
            if (recordQty == null || recordQty.signum() == 0) {
                continue;
            }
            BigDecimal openQty = openQtyMap.getOrDefault(inAdjust.recordEntryId, BigDecimal.ZERO);
            // The issued quantity is the record quantity minus max(open, 0), floored at 0: record
            // 10 with open 4 gives 6; open 12 gives 0 and is skipped; no layer at all counts as
            // fully issued.
            BigDecimal issuedQty = recordQty.subtract(openQty.max(BigDecimal.ZERO)).max(BigDecimal.ZERO);
            if (issuedQty.signum() == 0) {
                continue;
            }
            CostAdjustInfo adjustInfo = null;
            for (Map.Entry<Long, BigDecimal> entry : inAdjust.cost.entrySet()) {
                // Each element's share is amount × issued / record, rounded half-up to the
                // currency precision; 50 × 1 / 3 at precision 2 gives 16.67.
                BigDecimal amt = entry.getValue().multiply(issuedQty).divide(recordQty, inAdjust.amtPrecision,
                        RoundingMode.HALF_UP);
                CostSubElement subElement = subElementMap.get(entry.getKey());
                // Shares that round to zero, or whose sub-element was not found, are dropped; the
                // bill is created only at the first kept share, so an entry with none produces no
                // bill.
                if (amt.signum() == 0 || subElement == null) {
                    continue;
                }
                if (adjustInfo == null) {
                    adjustInfo = CostAdjustInfo.createCostAdjustByAdjust(inAdjust.adjustId, inAdjust.entryId,
                            CostAdjustInfo.CALLTYPE_OUT, CostAdjustInfo.CREATETYPE_PREV, null);
                }
                adjustInfo.setAdjustCost(subElement, amt);
            }
            if (adjustInfo != null) {
                adjustInfos.add(adjustInfo);
            }
        }
        // Called even when adjustInfos is empty, in which case it returns at once.
        auditPrevAdjustBills(adjustInfos, balanceCalculator);
    }

    /**
     * Unaudits and deletes the "V" bills of this period on period FIFO entries. The balance is
     * updated between the two steps, while the entries can still be read.
     */
    private void deletePrevAdjustBills(long currentPeriodId, BalanceCalculator balanceCalculator) {
        // The entry prefix is used because range and material are filtered on the bill entries
        // here.
        QFilter filter = buildFilter("entryentity.");
        filter.and("period", "=", currentPeriodId);
        filter.and("createtype", "=", CostAdjustInfo.CREATETYPE_PREV);
        filter.and("entryentity.accounttype", "=", AccountTypeEnum.FIN_FOUT_PERIOD.getValue());
        DataSet billSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), COSTADJUST_ENTITY,
                "id,billstatus,entryentity.id as entryid", filter.toArray(), null);
        // The ids are sets because a bill returns one row per entry; entryIds keeps every entry
        // for the balance update.
        Set<Object> billIds = new HashSet<>(16);
        Set<Object> auditedBillIds = new HashSet<>(16);
        List<Object> entryIds = new ArrayList<>(16);
        for (Row row : billSet) {
            Long billId = row.getLong("id");
            billIds.add(billId);
            if ("C".equals(row.getString("billstatus"))) {
                auditedBillIds.add(billId);
            }
            entryIds.add(row.getLong("entryid"));
        }
        if (billIds.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        // Only bills in status C are unaudited; all found bills are then deleted.
        if (!auditedBillIds.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate("unaudit", COSTADJUST_ENTITY,
                    auditedBillIds.toArray(), option);
            checkResult(result, ResManager.loadKDString("成本调整单反审核失败：", "GPAPrevCostAdjustHelper_0", "fi-calx-algox"));
            balanceCalculator.updateBalance4CostAdjust(entryIds.toArray());
        }
        // A failed unaudit or delete throws KDBizException from checkResult, so
        // handlePreCostAdjustBills stops before generating new bills.
        OperationResult result = OperationServiceHelper.executeOperate("delete", COSTADJUST_ENTITY, billIds.toArray(), option);
        checkResult(result, ResManager.loadKDString("成本调整单删除失败：", "FIFOPeriodDataCalculate_0", "fi-calx-algox"));
    }

    /**
     * Saves and audits the generated bills, then books them into the balance.
     */
    private void auditPrevAdjustBills(List<CostAdjustInfo> adjustInfos, BalanceCalculator balanceCalculator) {
        if (adjustInfos.isEmpty()) {
            return;
        }
        List<DynamicObject> bills = new ArrayList<>(adjustInfos.size());
        List<Object> entryIds = new ArrayList<>(adjustInfos.size());
        for (CostAdjustInfo adjustInfo : adjustInfos) {
            bills.add(adjustInfo.getCostAdjustBill());
            entryIds.add(adjustInfo.getCostAdjustEntryId());
        }
        // The ids read from the saved bills are used to reload them before the audit.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Set<Object> billIds = new HashSet<>(bills.size());
        for (DynamicObject bill : bills) {
            billIds.add(bill.getLong("id"));
        }
        DynamicObject[] auditBills = BusinessDataServiceHelper.load(billIds.toArray(),
                EntityMetadataCache.getDataEntityType(COSTADJUST_ENTITY));
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreop", "true");
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("ignoreValidation", "true");
        OperationResult result = OperationServiceHelper.executeOperate("audit", COSTADJUST_ENTITY, auditBills, option);
        checkResult(result, ResManager.loadKDString("成本调整单审核失败：", "GPAPrevCostAdjustHelper_1", "fi-calx-algox"));
        // The balance is booked only after a successful audit, because a failed audit throws
        // first.
        balanceCalculator.updateBalance4CostAdjust(entryIds.toArray());
        logger.info("FIFOPeriodDataCalculate-handlePreCostAdjustBills costaccount:" + costAccountId + ",bills:" + bills.size());
    }

    /**
     * A successful result returns silently; otherwise the title, the overall message and one line
     * per error or validation message are joined and thrown.
     */
    private void checkResult(OperationResult result, String title) {
        if (result.isSuccess()) {
            return;
        }
        StringBuilder msg = new StringBuilder(title);
        if (result.getMessage() != null) {
            msg.append(result.getMessage());
        }
        msg.append('\n');
        for (IOperateInfo error : result.getAllErrorOrValidateInfo()) {
            msg.append(((OperateInfo) error).getMessage()).append('\n');
        }
        throw new KDBizException(msg.toString());
    }

    /**
     * Cost sub-elements with the cost element they belong to.
     */
    private Map<Long, CostSubElement> loadSubElements(Set<Long> elementIds) {
        // Empty input returns an empty map without querying.
        Map<Long, CostSubElement> subElementMap = new HashMap<>(elementIds.size());
        if (elementIds.isEmpty()) {
            return subElementMap;
        }
        // Maps each sub-element to its element; when a sub-element appears under several elements
        // the last row read wins, and one with no row gets a null element.
        Map<Long, Long> elementOfSub = new HashMap<>(elementIds.size());
        DataSet relationSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_elementdetail",
                "element,subelement", new QFilter("subelement", "in", elementIds).toArray(), null);
        for (Row row : relationSet) {
            elementOfSub.put(row.getLong("subelement"), row.getLong("element"));
        }
        DataSet subElementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cad_subelement",
                "id,name,type", new QFilter("id", "in", elementIds).toArray(), null);
        for (Row row : subElementSet) {
            Long id = row.getLong("id");
            subElementMap.put(id, new CostSubElement(id, elementOfSub.get(id), row.getString("name"), row.getString("type")));
        }
        return subElementMap;
    }

    /**
     * Queries the matching ids first, then loads full objects by id; no ids gives an empty array
     * without a load call.
     */
    private DynamicObject[] loadFull(String entityName, QFilter filter) {
        DataSet idSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "id", filter.toArray(), null);
        List<Object> ids = new ArrayList<>(16);
        for (Row row : idSet) {
            ids.add(row.getLong("id"));
        }
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    private void saveAndDelete(String entityName, List<DynamicObject> saveRecords, List<Object> deleteIds) {
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete(entityName, new QFilter("id", "in", deleteIds).toArray());
        }
        if (!saveRecords.isEmpty()) {
            SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Cost account, and the range and materials when given.
     *
     * @param entryPrefix path of calrange and material in the entity
     */
    private QFilter buildFilter(String entryPrefix) {
        // costaccount is always filtered without the prefix, while range and material take it, so
        // the prefix "entryentity." gives entryentity.calrange.
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        if (calRangeId != null) {
            filter.and(entryPrefix + "calrange", "=", calRangeId);
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            filter.and(entryPrefix + "material", "in", materialIds);
        }
        return filter;
    }

    /**
     * 入库调整分录
     */
    private static final class InAdjust {
        private final Long adjustId;
        private final Long entryId;
        private final Long recordEntryId;
        private final int amtPrecision;
        /**
         * Summed adjustment amount per sub-element id, filled while the query rows are read.
         */
        private final Map<Long, BigDecimal> cost = new HashMap<>(8);

        private InAdjust(Long adjustId, Long entryId, Long recordEntryId, int amtPrecision) {
            this.adjustId = adjustId;
            this.entryId = entryId;
            this.recordEntryId = recordEntryId;
            this.amtPrecision = amtPrecision;
        }
    }
}
