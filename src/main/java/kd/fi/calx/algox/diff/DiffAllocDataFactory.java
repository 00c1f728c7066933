/*
 * Assembles the algo inputs and datasets that one standard-cost difference allocation pass reads
 * for a single parameter entry: outbound cost record rows, entries that keep fixed differences,
 * group records with their weights, group target rows, zero-balance dimensions, total and outbound
 * differences, and standard cost figures. getGroupRecordDataSet loads the group records once and
 * caches them in groupRecordDataSet; getGenCrossMonthGroupBill, getSrcGroupDataSet and
 * getGroupBillDataSet each read a copy, and closeBizGroup releases it. The two group inputs drop
 * the entries in param's cross record entry ids, so that set has to be in place before they are
 * built. Balances, differences and standard costs are all summed over the dimensions from
 * getDiffAllocDims, which always include material.
 */
package kd.fi.calx.algox.diff;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.balance.BalanceSourceEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.diff.helper.ExFieldHelper;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.BalanceInvokeHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.JsonEntryServiceHelper;
import kd.fi.calx.algox.helper.NegativeUnitPriceProcess;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * 差异分摊数据工厂：为一个分摊参数分录提供分摊所需的成本记录、成组记录、余额及差异单数据。
 * Every query is limited to the entry's cost account and current period, to its calculation range
 * when one is set, and to its materials when a material set is given.
 */
public class DiffAllocDataFactory {

    private static final Log logger = LogFactory.getLog(DiffAllocDataFactory.class);

    /**
     * Prefix of every algo and query name in this class; each query is tagged with this prefix
     * plus the method name, so the name identifies the method that ran it.
     */
    private static final String ALGOKEY = "kd.fi.calx.algox.diff.DiffAllocDataFactory";

    /**
     * 差异类型，顺序与差异单字段一致
     */
    private static final String[] DIFF_TYPES = {"g", "h", "k", "p", "q", "r", "m", "s", "t", "c", "x", "w", "y"};

    /**
     * Shared run settings: dimensions, amount precision, task id, batch info and the cross record
     * entry ids. The entry below bounds every query by cost account, period, dates, calculation
     * range and materials.
     */
    private final DiffAllocParamter param;

    private final DiffAllocParamterEntry paramEntry;

    /**
     * 成组记录，首次使用时加载，closeBizGroup时关闭
     */
    private DataSet groupRecordDataSet;

    /**
     * Only stores the references. Nothing is queried until a method runs, and the group records
     * are loaded by the first method that needs them.
     */
    public DiffAllocDataFactory(DiffAllocParamter param, DiffAllocParamterEntry paramEntry) {
        this.param = param;
        this.paramEntry = paramEntry;
    }

    /**
     * 关闭成组记录数据
     */
    public void closeBizGroup() {
        // Nulling the field makes the next getGroupRecordDataSet call reload instead of handing
        // out a closed dataset; a second call does nothing.
        if (groupRecordDataSet != null) {
            groupRecordDataSet.close();
            groupRecordDataSet = null;
        }
    }

    /**
     * 生成跨期成组单据的差异单。
     * A group whose targets of the current period take their cost from sources of an earlier period
     * is "cross-month": the sources' differences were allocated in their own period. Each such
     * target gets an inbound standard cost difference bill (remark 跨期) carrying the sources'
     * allocated differences in the proportion of its weight among the group's targets, unless it
     * already has one for this period. The bills are saved audited and their balances updated.
     *
     * @return 跨期目标单据的成本记录分录id，这些分录的差异已由跨期差异单确定
     */
    @SuppressWarnings("unchecked")
    public Set<Long> getGenCrossMonthGroupBill() {
        // Holds every current-period target found below, including those that already have a
        // cross-month bill or end up with zero differences, so that all of them stay out of the
        // ordinary group allocation.
        Set<Long> crossRecordEntryIds = new HashSet<>(16);
        Map<String, Set<Long>> groupSrcIds = new HashMap<>(16);
        Map<String, Map<Long, BigDecimal>> groupTargetWeights = new HashMap<>(16);
        Set<String> curPeriodSrcGroups = new HashSet<>(16);
        Set<String> curPeriodTargetGroups = new HashSet<>(16);
        // A copy is iterated so that the later group inputs can still read the cached group
        // dataset.
        for (Row row : getGroupRecordDataSet().copy()) {
            String groupId = row.getString("groupid");
            Long entryId = row.getLong("costrecordentryid");
            // Because equals is called on the entry's period id, a row with no period never counts
            // as current.
            boolean isCurPeriod = paramEntry.getPeriodId().equals(row.getLong("period"));
            // Type "0" marks a source; every other type is treated as a target.
            if ("0".equals(row.getString("type"))) {
                groupSrcIds.computeIfAbsent(groupId, k -> new HashSet<>()).add(entryId);
                if (isCurPeriod) {
                    curPeriodSrcGroups.add(groupId);
                }
            } else {
                // A missing weight counts as zero, and merge adds the weights together when one
                // entry appears more than once in a group.
                BigDecimal weight = row.getBigDecimal("weight") == null ? BigDecimal.ZERO : row.getBigDecimal("weight");
                groupTargetWeights.computeIfAbsent(groupId, k -> new HashMap<>()).merge(entryId, weight, BigDecimal::add);
                if (isCurPeriod) {
                    curPeriodTargetGroups.add(groupId);
                }
            }
        }
        // 目标单在本期、源单全部在以前期间的成组记录：目标单 - [源单分录, 目标单占比]
        Map<Long, List<Object[]>> targetShares = new HashMap<>(16);
        // A group qualifies only when it has a target in this period, has at least one source, and
        // none of its sources lies in this period. Example: with all sources in an earlier period
        // and targets T1 of weight 3 and T2 of weight 1, T1 takes a rate of 0.75 and T2 a rate of
        // 0.25 of the sources' differences.
        for (String groupId : curPeriodTargetGroups) {
            Set<Long> srcIds = groupSrcIds.get(groupId);
            if (srcIds == null || srcIds.isEmpty() || curPeriodSrcGroups.contains(groupId)) {
                continue;
            }
            Map<Long, BigDecimal> weights = groupTargetWeights.get(groupId);
            BigDecimal totalWeight = BigDecimal.ZERO;
            for (BigDecimal weight : weights.values()) {
                totalWeight = totalWeight.add(weight);
            }
            // Rates are rounded to ten places, so three targets with a zero total weight each get
            // 0.3333333333, and the rounded rates then add up to 0.9999999999 rather than one.
            for (Map.Entry<Long, BigDecimal> weight : weights.entrySet()) {
                // 权重合计为0时按目标单平均
                BigDecimal rate = totalWeight.compareTo(BigDecimal.ZERO) == 0
                        ? BigDecimal.ONE.divide(BigDecimal.valueOf(weights.size()), 10, RoundingMode.HALF_UP)
                        : weight.getValue().divide(totalWeight, 10, RoundingMode.HALF_UP);
                // A target can sit in several qualifying groups, so it collects one [source ids,
                // rate] share per group.
                targetShares.computeIfAbsent(weight.getKey(), k -> new ArrayList<>(1)).add(new Object[]{srcIds, rate});
            }
        }
        // With no qualifying group, nothing is queried and the empty set is returned.
        if (targetShares.isEmpty()) {
            return crossRecordEntryIds;
        }
        // 只处理本期的目标单
        Map<Long, DynamicObject> targetRecords = getCurPeriodCostRecordEntries(targetShares.keySet());
        // Recorded before targets that already have a bill are dropped, so those targets are
        // returned too and stay out of the group inputs on a rerun, while no second bill is made
        // for them.
        crossRecordEntryIds.addAll(targetRecords.keySet());
        if (targetRecords.isEmpty()) {
            return crossRecordEntryIds;
        }
        // 已有本期跨期差异单的目标单不再生成
        Set<Long> existedTargetIds = getExistedCrossBillEntryIds(targetRecords.keySet());

        Set<Long> allSrcIds = new HashSet<>(16);
        // Sources are gathered only for targets that still need a bill, so one batched lookup
        // serves all of them.
        for (Long targetId : targetRecords.keySet()) {
            if (existedTargetIds.contains(targetId)) {
                continue;
            }
            for (Object[] share : targetShares.get(targetId)) {
                allSrcIds.addAll((Set<Long>) share[0]);
            }
        }
        // Every share has at least one source, so an empty set here means every remaining target
        // already has a bill.
        if (allSrcIds.isEmpty()) {
            return crossRecordEntryIds;
        }
        // 源单已分摊的出库差异：源单分录 - 子要素 - 差异
        Map<Long, Map<Long, Object[]>> srcDiffs = getSrcAllocatedDiffs(allSrcIds);

        List<DynamicObject> crossBills = new ArrayList<>(16);
        for (Map.Entry<Long, DynamicObject> targetRecord : targetRecords.entrySet()) {
            Long targetId = targetRecord.getKey();
            if (existedTargetIds.contains(targetId)) {
                continue;
            }
            // 子要素 - [成本要素, ddiff_g .. ddiff_y]，为源单差异乘目标单占比
            Map<Long, Object[]> subElementDiffs = new HashMap<>(16);
            // Each share's source amounts are multiplied by the target's rate and added per
            // subelement, so a target that sits in two groups sums both. Example: a source
            // subelement holding 100 of one difference type, at a rate of 0.25, adds 25. The cost
            // element comes from the first source row seen for that subelement.
            for (Object[] share : targetShares.get(targetId)) {
                BigDecimal rate = (BigDecimal) share[1];
                for (Long srcId : (Set<Long>) share[0]) {
                    Map<Long, Object[]> srcDiff = srcDiffs.get(srcId);
                    if (srcDiff == null) {
                        continue;
                    }
                    for (Map.Entry<Long, Object[]> diff : srcDiff.entrySet()) {
                        Object[] amts = subElementDiffs.computeIfAbsent(diff.getKey(), k -> newDiffAmts(diff.getValue()[0]));
                        for (int i = 0; i < DIFF_TYPES.length; i++) {
                            amts[i + 1] = ((BigDecimal) amts[i + 1]).add(((BigDecimal) diff.getValue()[i + 1]).multiply(rate));
                        }
                    }
                }
            }
            // Null comes back when every rounded amount is zero; such a target gets no bill but
            // stays in the returned set.
            DynamicObject bill = buildCrossBill(targetRecord.getValue(), subElementDiffs);
            if (bill != null) {
                crossBills.add(bill);
            }
        }
        if (!crossBills.isEmpty()) {
            // All bills are saved in one call. Their ids were already set in buildCrossBill, so
            // reading id afterwards yields the ids whose balances need updating.
            SaveServiceHelper.save(crossBills.toArray(new DynamicObject[0]));
            List<Long> billIds = new ArrayList<>(crossBills.size());
            for (DynamicObject bill : crossBills) {
                billIds.add(bill.getLong("id"));
            }
            // Balances are updated in batches of at most 1000 bill ids, tagged as coming from
            // difference allocation.
            Lists.partition(billIds, 1000).forEach(list ->
                    new BalanceInvokeHelper().updateBalance("cal_stdcostdiffbill", list, "updatebal", BalanceSourceEnum.DIFF_ALLOC));
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":crossMonthBills:" + billIds.size());
        }
        return crossRecordEntryIds;
    }

    /**
     * 出库单据：本期出库成本记录，每个成本子要素一行，带分摊维度、扩展字段及差异单回写字段。
     * outbillentryid and costrecordentryid both hold the cost record entry id; baseqty and
     * standardcost are the entry's quantity and the subelement's standard cost.
     */
    public Input[] getOutBillQtyByOrmInput() {
        // Starts from the audited current-period standard-cost records and keeps only outbound
        // entries (queue type "1").
        QFilter filter = getCostRecordFilter(paramEntry);
        filter.and("entry.queuetype", "=", "1");
        // The entry id is selected a second time under outbillentryid, and elementtype carries the
        // subelement's type.
        String selectFields = getCostRecordBillFields("") + ",entry.id as outbillentryid,"
                + "entry.subentrycostelement.costsubelement.type as elementtype";
        // Dimensions from both the equation set and the allocation are added only where no
        // selected alias already has that name, so no column appears twice.
        selectFields = appendDimFields(selectFields, getAllDims());
        // The row meta is built from the same select string, so it matches what the OrmInput
        // returns.
        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord_subentity", selectFields);
        return new Input[]{new OrmInput(ALGOKEY + ".getOutBillQtyByOrmInput", "cal_costrecord_subentity", selectFields,
                filter.toArray(), rowMeta)};
    }

    /**
     * 已有固定差异的出库单据：本期已审核、仍保留的差异分摊出库差异单（出库单据分摊生成，非成组、非未分摊差异生成）对应的成本记录分录。
     * These entries keep the differences already on them and are left out of this allocation. Each
     * entry id appears once, so the left join with the outbound rows does not multiply them.
     */
    public Input[] getFixDiffOutBillEntryData() {
        // Limited to this entry's materials, on top of the period, cost account, status and
        // update-cost conditions.
        QFilter filter = getMaterialDiffBillFilter(paramEntry);
        // Together, these four conditions pick the bills described above. srcbillentryid 0 keeps
        // out entries that carry a group source bill entry.
        filter.and("createtype", "=", "W");
        filter.and("biztype", "=", "B");
        filter.and("entryentity.queuetype", "=", "1");
        filter.and("entryentity.srcbillentryid", "=", 0L);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".getFixDiffOutBillEntryData", "cal_stdcostdiffbill",
                "entryentity.invbillentryid as fixDiffCostRecordEntryId", filter.toArray(), null);
        // A bill can have several entries, and several bills can point at the same cost record
        // entry, so distinct leaves one row per entry id.
        dataSet = dataSet.distinct();
        return new Input[]{new DataSetInput(dataSet, dataSet.getRowMeta())};
    }

    /**
     * 成组记录：type为0是源单据，为1是目标单据。
     * Columns: type, calRecordEntryid (cost record entry id), bizgrouprecordid (group id),
     * iscompleted, occupiedqty, weight, and totalweight, the summed weight of the group's targets.
     * Cross-month targets are left out, their differences come from the cross-month bills.
     */
    public Input[] getSrcGroupDataSet() {
        // Read from a copy so that the cached dataset survives. When no cross record entry ids are
        // set, nothing is skipped.
        DataSet groupDataSet = getGroupRecordDataSet().copy();
        RowMeta groupMeta = groupDataSet.getRowMeta();
        Set<Long> crossIds = param.getCrossRecordEntryIds() == null ? Collections.emptySet() : param.getCrossRecordEntryIds();
        List<Object[]> rows = new ArrayList<>(64);
        Map<String, BigDecimal> totalWeights = new HashMap<>(16);
        for (Row row : groupDataSet) {
            String type = row.getString("type");
            Long entryId = row.getLong("costrecordentryid");
            // Cross-month targets are dropped before the weights are summed, so the remaining
            // targets' weights make up the whole total. Example: targets T1 of weight 3
            // (cross-month) and T2 of weight 1 give a totalweight of 1, not 4.
            if ("1".equals(type) && crossIds.contains(entryId)) {
                continue;
            }
            String groupId = row.getString("groupid");
            BigDecimal weight = row.getBigDecimal("weight");
            // Only targets add to the total. A target with no weight keeps its row but adds
            // nothing, and source rows keep their own weight.
            if ("1".equals(type) && weight != null) {
                totalWeights.merge(groupId, weight, BigDecimal::add);
            }
            // The total is left empty here because it is known only after every row has been read.
            rows.add(new Object[]{type, entryId, groupId, row.get("iscompleted"), row.getBigDecimal("occupiedqty"), weight, null});
        }
        // In this second pass, every row, source or target, gets its group's target weight total;
        // a group with no weighted target gets zero.
        for (Object[] row : rows) {
            BigDecimal totalWeight = totalWeights.get((String) row[2]);
            row[6] = totalWeight == null ? BigDecimal.ZERO : totalWeight;
        }
        // iscompleted keeps whatever type the loaded group dataset gives it; the other column
        // types are fixed.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("type", DataType.StringType),
                new Field("calRecordEntryid", DataType.LongType),
                new Field("bizgrouprecordid", DataType.StringType),
                new Field("iscompleted", groupMeta.getField("iscompleted").getDataType()),
                new Field("occupiedqty", DataType.BigDecimalType),
                new Field("weight", DataType.BigDecimalType),
                new Field("totalweight", DataType.BigDecimalType)});
        // Built from the in-memory rows, so this input no longer depends on the cached group
        // dataset.
        DataSet srcGroupDataSet = Algo.create(ALGOKEY + ".getSrcGroupDataSet").createDataSet(rows.iterator(), rowMeta);
        return new Input[]{new DataSetInput(srcGroupDataSet, rowMeta)};
    }

    /**
     * 目标单据：成组记录中本期目标单据的成本记录，每个成本子要素一行，字段名以g为前缀。
     * Cross-month targets are left out.
     */
    public Input[] getGroupBillDataSet() {
        // Only current-period targets are queried; the sources and earlier-period targets of the
        // same groups are not.
        Set<Long> targetIds = new HashSet<>(16);
        for (Row row : getGroupRecordDataSet().copy()) {
            if ("1".equals(row.getString("type")) && paramEntry.getPeriodId().equals(row.getLong("period"))) {
                targetIds.add(row.getLong("costrecordentryid"));
            }
        }
        // Cross-month targets are removed, because the cross-month bills already settled their
        // differences.
        if (param.getCrossRecordEntryIds() != null) {
            targetIds.removeAll(param.getCrossRecordEntryIds());
        }
        // Entries are chosen by id, so this filter checks only cost account, period, audit status
        // and the standard-cost account type. It leaves out the date, initial-bill, split and
        // calculation range conditions of getCostRecordFilter.
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("entry.accounttype", "=", "D");
        // Every alias gets the prefix g, as in gcostrecordentryid and gmaterial.
        String selectFields = getCostRecordBillFields("g");
        RowMeta rowMeta = ORM.create().createRowMeta("cal_costrecord_subentity", selectFields);
        List<Input> inputs = new ArrayList<>(4);
        // Id lists are split into batches of the size given by the database parameter for IN
        // queries.
        int batchSize = getQueryBatchSize();
        // 没有目标单时返回一个空输入，保持字段一致
        if (targetIds.isEmpty()) {
            // The placeholder id guarantees at least one OrmInput with the same row meta, so the
            // caller gets the expected columns even when no target exists.
            targetIds.add(0L);
        }
        // Each batch gets its own copy of the filter, and the partition view is copied into a new
        // list before it goes into the condition.
        for (List<Long> ids : Lists.partition(new ArrayList<>(targetIds), batchSize)) {
            QFilter batchFilter = filter.copy();
            batchFilter.and("entry.id", "in", new ArrayList<>(ids));
            inputs.add(new OrmInput(ALGOKEY + ".getGroupBillDataSet", "cal_costrecord_subentity", selectFields,
                    batchFilter.toArray(), rowMeta));
        }
        return inputs.toArray(new Input[0]);
    }

    /**
     * 期末结存数量为0的分摊维度。
     * Returns the diff allocation dimensions with balqty (0) and adds the materials found to matIds.
     * All materials of the cost account are read when the entry has no material set.
     *
     * @param paramEntry 分摊参数分录
     * @param matIds     结存数量为0的物料
     */
    public Input[] getBalQtyIsZero(DiffAllocParamterEntry paramEntry, Set<Long> matIds) {
        // Uses the paramEntry argument, not the field, for the material set. With a null or empty
        // set, the balance query covers all materials of the cost account.
        String diffAllocDims = getDiffAllocDims();
        DataSet qtyDataSet = getEndBalQty(paramEntry, diffAllocDims, paramEntry.getMatIdSet());
        // Only an exact zero balance qualifies; negative quantities are not taken.
        qtyDataSet = qtyDataSet.filter("balqty = 0");
        // A copy is read to collect the materials, so the filtered dataset itself can still be
        // handed over as the input.
        for (Row row : qtyDataSet.copy()) {
            matIds.add(row.getLong("material"));
        }
        return new Input[]{new DataSetInput(qtyDataSet, qtyDataSet.getRowMeta())};
    }

    /**
     * 总差异：期初差异余额加本期入库差异，按分摊维度、成本要素、成本子要素汇总。
     * Columns: the diff allocation dimensions, costelement, costsubelement, balqty (the key's
     * period-end quantity), ddiff_g .. ddiff_y and their sum ddiff.
     *
     * @param paramEntry 分摊参数分录
     * @param matIds     物料
     */
    public Input[] getTotalDiffData(DiffAllocParamterEntry paramEntry, Set<Long> matIds) {
        String diffAllocDims = getDiffAllocDims();
        String groupFields = diffAllocDims + ",costelement,costsubelement";
        StringBuilder diffFields = new StringBuilder();
        for (String diffType : DIFF_TYPES) {
            diffFields.append(",ddiff_").append(diffType);
        }
        // 期初差异余额
        QFilter balFilter = new QFilter("period", "<", paramEntry.getPeriod());
        balFilter.and("endperiod", ">=", paramEntry.getPeriod());
        balFilter.and("costaccount", "=", paramEntry.getCostAccountId());
        balFilter.and("material", "in", matIds);
        // The calculation range is applied only when it is set and positive, as everywhere in this
        // class.
        if (paramEntry.getCalRangeId() != null && paramEntry.getCalRangeId() > 0) {
            balFilter.and("calrange", "=", paramEntry.getCalRangeId());
        }
        StringBuilder balSelect = new StringBuilder(ExFieldHelper.getSelectFieldsStr("cal_standcost_bal", diffAllocDims, ""));
        balSelect.append(",costelement,costsubelement");
        for (String diffType : DIFF_TYPES) {
            balSelect.append(",diff_").append(diffType).append("_bal as ddiff_").append(diffType);
        }
        DataSet balDiff = QueryServiceHelper.queryDataSet(ALGOKEY + ".getTotalDiffData.bal", "cal_standcost_bal",
                balSelect.toString(), balFilter.toArray(), null);
        // Both sides are selected into the same column order before the union.
        balDiff = balDiff.select(groupFields + diffFields);

        // 本期入库差异
        DataSet inDiff = getDiffBillDetail(paramEntry, matIds, "0", "ddiff_");
        inDiff = inDiff.select(groupFields + diffFields);

        DataSet totalDiff = balDiff.union(inDiff);
        // Summing over the dimensions, element and subelement merges each opening balance with the
        // period's inbound differences. Example: an opening 50 and an inbound 20 of one type give
        // 70.
        GroupbyDataSet groupBy = totalDiff.groupBy(groupFields.split(","));
        for (String diffType : DIFF_TYPES) {
            groupBy = groupBy.sum("ddiff_" + diffType);
        }
        totalDiff = groupBy.finish();
        // ddiff is the sum of all thirteen types; for example, 70 of one type and −10 of another
        // give 60.
        StringBuilder totalExpr = new StringBuilder();
        for (String diffType : DIFF_TYPES) {
            if (totalExpr.length() > 0) {
                totalExpr.append('+');
            }
            totalExpr.append("ddiff_").append(diffType);
        }
        totalDiff = totalDiff.select(groupFields + diffFields + "," + totalExpr + " as ddiff");

        // 期末结存数量
        Set<Object> materials = new HashSet<>(matIds);
        DataSet qtyDataSet = getEndBalQty(paramEntry, diffAllocDims, materials);
        // Joined on the dimensions only, so every element and subelement row of a key carries the
        // same balqty. A key without a period-end balance gets a null balqty.
        JoinDataSet join = totalDiff.leftJoin(qtyDataSet);
        for (String field : diffAllocDims.split(",")) {
            join.on(field, field);
        }
        totalDiff = join.select(totalDiff.getRowMeta().getFieldNames(), new String[]{"balqty"}).finish();
        return new Input[]{new DataSetInput(totalDiff, totalDiff.getRowMeta())};
    }

    /**
     * 出库差异：本期出库差异单，每个差异单分录、成本子要素一行。
     * Columns, in this order: the diff allocation dimensions, costelement, costsubelement, bizdate,
     * invbillentryid (cost record entry), entryid (difference bill entry), createtype, outddiff_g ..
     * outddiff_y and outddiff (the subelement's signed amounts), outdiff_g .. outdiff_y and outdiff
     * (the entry's signed amounts), subentryentity (the entry's detail json) and gcostrecordentryid
     * (the source bill entry of the difference bill entry).
     *
     * @param paramEntry 分摊参数分录
     * @param matIds     物料
     */
    public Input[] getOutputDiffData(DiffAllocParamterEntry paramEntry, Set<Long> matIds) {
        String diffAllocDims = getDiffAllocDims();
        String groupFields = diffAllocDims + ",costelement,costsubelement";
        // Queue type "1" takes the outbound difference rows, with the subelement amounts already
        // signed as outddiff_ columns.
        DataSet outDiff = getDiffBillDetail(paramEntry, matIds, "1", "outddiff_");
        // The columns after the dimensions come in the order the allocation selects them after its
        // join with the total differences, so that the join's own layout matches the selected rows.
        StringBuilder selectFields = new StringBuilder(groupFields);
        selectFields.append(",bizdate,invbillentryid,entryid,createtype");
        StringBuilder subTotal = new StringBuilder();
        StringBuilder entryTotal = new StringBuilder();
        StringBuilder entryFields = new StringBuilder();
        for (String diffType : DIFF_TYPES) {
            selectFields.append(",outddiff_").append(diffType);
            // The entry amounts are signed here, so outdiff is the whole entry's total and repeats
            // on each subelement row of that entry.
            entryFields.append(",entrydiff_").append(diffType).append("*signnum as outdiff_").append(diffType);
            if (subTotal.length() > 0) {
                subTotal.append('+');
                entryTotal.append('+');
            }
            subTotal.append("outddiff_").append(diffType);
            entryTotal.append("entrydiff_").append(diffType).append("*signnum");
        }
        selectFields.append(',').append(subTotal).append(" as outddiff");
        selectFields.append(entryFields);
        selectFields.append(',').append(entryTotal).append(" as outdiff");
        // The source bill entry goes last; the json column is inserted just before it further
        // down.
        selectFields.append(",srcbillentryid as gcostrecordentryid");
        outDiff = outDiff.select(selectFields.toString());

        // 分录的明细json
        QFilter filter = getDiffBillFilter(paramEntry);
        // Covers the same bills as the difference rows. The json is read once per entry and
        // matched on entry id, and an entry without json keeps a null subentryentity.
        filter.and("entryentity.queuetype", "=", "1");
        filter.and("entryentity.material", "in", matIds);
        DataSet jsonDataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".getOutputDiffData.json", "cal_stdcostdiffbill",
                "entryentity.id as jsonentryid,entryentity.subentryentity_json as subentryentity", filter.toArray(), null);
        String[] outDiffFields = outDiff.getRowMeta().getFieldNames();
        JoinDataSet join = outDiff.leftJoin(jsonDataSet).on("entryid", "jsonentryid");
        outDiff = join.select(outDiffFields, new String[]{"subentryentity"}).finish();
        // subentryentity goes before gcostrecordentryid, the last column
        List<String> fields = new ArrayList<>(Arrays.asList(outDiffFields));
        // Inserting at size - 1 puts subentryentity just before the final gcostrecordentryid
        // column.
        fields.add(fields.size() - 1, "subentryentity");
        outDiff = outDiff.select(fields.toArray(new String[0]));
        return new Input[]{new DataSetInput(outDiff, outDiff.getRowMeta())};
    }

    /**
     * 按分摊维度取一行余额作为生成差异单的表头，与负单价处理的表头相同。
     * The key joins the diff allocation dimension values with "@"; the value joins org, cost account,
     * currency, storage org, material, base unit, inventory type, inventory status, owner,
     * calculation range, calculation dimension, period, warehouse, location, stock type and the
     * task id with "@", in that order.
     *
     * @param param      分摊参数
     * @param paramEntry 分摊参数分录
     * @param matIds     物料
     * @return 维度值key - 表头值
     */
    public Map<String, String> buildStdHeadData(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, Set<Long> matIds) {
        // The material ids are copied into a new set before the call, so the callee works on its
        // own set.
        return new NegativeUnitPriceProcess().buildStdHeadData(getDiffAllocDims(), param, paramEntry, new HashSet<>(matIds));
    }

    /**
     * 成本账簿当前期间的结束日期，取不到时为分录的结束日期
     */
    public Date getEndDateByAccount(DiffAllocParamterEntry paramEntry) {
        // Falls back to the entry's end date when the account's current period end date comes back
        // null.
        Date endDate = PeriodHelper.getCurrentPeriodenddate(paramEntry.getCostAccountId());
        return endDate == null ? paramEntry.getEndDate() : endDate;
    }

    /**
     * 期初标准成本余额：上期期末的标准成本，按分摊维度、成本要素、成本子要素汇总为periodstandardcost。
     */
    public DataSet getBalStandCost(DiffAllocParamterEntry paramEntry, Set<Long> matIds) {
        String diffAllocDims = getDiffAllocDims();
        String groupFields = diffAllocDims + ",costelement,costsubelement";
        // Uses the same window as the opening difference balance: rows in force when the current
        // period begins.
        QFilter filter = new QFilter("period", "<", paramEntry.getPeriod());
        filter.and("endperiod", ">=", paramEntry.getPeriod());
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("accounttype", "=", "D");
        filter.and("material", "in", matIds);
        String selectFields = ExFieldHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "")
                + ",costelement,costsubelement,standardcost_bal as periodstandardcost";
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".getBalStandCost", "cal_bal", selectFields,
                filter.toArray(), null);
        return dataSet.groupBy(groupFields.split(",")).sum("periodstandardcost").finish();
    }

    /**
     * 本期成本记录标准成本：入库减出库，按分摊维度、成本要素、成本子要素汇总为standardcost。
     * Amounts are signed by signnum; initial bills and split records are left out.
     */
    public DataSet getCostRecordStdCost(DiffAllocParamterEntry paramEntry, Set<Long> matIds) {
        String diffAllocDims = getDiffAllocDims();
        String groupFields = diffAllocDims + ",costelement,costsubelement";
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        filter.and("billstatus", "=", "C");
        filter.and("entry.material", "in", matIds);
        filter.and("entry.accounttype", "=", "D");
        String selectFields = ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", diffAllocDims, "")
                + ",entry.queuetype as queuetype,entry.subentrycostelement.costelement as costelement,"
                + "entry.subentrycostelement.costsubelement as costsubelement,"
                + "entry.subentrycostelement.sub_standardcost*entry.signnum as standardcost";
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".getCostRecordStdCost", "cal_costrecord_subentity",
                selectFields, filter.toArray(), null);
        // The dataset is read twice, so the inbound side takes a copy. Standard costs are first
        // signed by signnum and outbound rows are then negated, so the sum is inbound minus
        // outbound: 100 in and 30 out give 70.
        DataSet inDataSet = dataSet.copy().filter("queuetype = '0'").select(groupFields + ",standardcost");
        DataSet outDataSet = dataSet.filter("queuetype = '1'").select(groupFields + ",0-standardcost as standardcost");
        return inDataSet.union(outDataSet).groupBy(groupFields.split(",")).sum("standardcost").finish();
    }

    /**
     * 本期标准成本调整（G类差异单）：出库为正、入库为负，按分摊维度、成本要素、成本子要素汇总为sub_adjustamt。
     */
    public DataSet getStandDiff(DiffAllocParamterEntry paramEntry, Set<Long> matIds) {
        String diffAllocDims = getDiffAllocDims();
        String groupFields = diffAllocDims + ",costelement,costsubelement";
        QFilter filter = getDiffBillFilter(paramEntry);
        filter.and("createtype", "=", "G");
        filter.and("entryentity.material", "in", matIds);
        String selectFields = ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, "")
                + ",entryentity.queuetype as queuetype,entryentity.signnum as signnum,"
                + "entryentity.subentryentity.costelement as costelement,entryentity.subentryentity.costsubelement as costsubelement,"
                + "entryentity.subentryentity.sub_adjustamt as sub_adjustamt";
        DataSet dataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(ALGOKEY + ".getStandDiff", "cal_stdcostdiffbill",
                selectFields, "entryentity.subentryentity", filter.toArray(), null);
        // The signs run opposite to getCostRecordStdCost: outbound adjustments count as positive
        // and inbound as negative, so 40 outbound and 15 inbound give 25.
        DataSet outDataSet = dataSet.copy().filter("queuetype = '1'").select(groupFields + ",sub_adjustamt*signnum as sub_adjustamt");
        DataSet inDataSet = dataSet.filter("queuetype = '0'").select(groupFields + ",0-sub_adjustamt*signnum as sub_adjustamt");
        return outDataSet.union(inDataSet).groupBy(groupFields.split(",")).sum("sub_adjustamt").finish();
    }

    /**
     * 方程组维度与分摊维度合并的维度，与分摊主流程一致
     */
    private String getAllDims() {
        // The equation set dimensions come first here, the reverse of getDiffAllocDims, and
        // material is not appended.
        return DiffAllocHelper.mergDiffAllocDims(param.getEquationSetDims(), param.getAllocDims());
    }

    private String getDiffAllocDims() {
        return getDiffAllocDims(param);
    }

    /**
     * 分摊维度与方程组维度合并的维度，必含物料，与调差、负单价处理一致
     */
    public static String getDiffAllocDims(DiffAllocParamter param) {
        String diffAllocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
        // Material is appended when missing, so balances and differences are always grouped per
        // material and the material column is there for getBalQtyIsZero to read.
        if (!diffAllocDims.contains("material")) {
            diffAllocDims = diffAllocDims + ",material";
        }
        return diffAllocDims;
    }

    private int getQueryBatchSize() {
        // Batch size for splitting id lists in IN conditions, read from the calculation database
        // parameters.
        return CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
    }

    /**
     * 本期已审核的标准成本核算成本记录（不含期初单据和拆分生成的记录），限于分录的核算范围和物料
     */
    static QFilter getCostRecordFilter(DiffAllocParamterEntry paramEntry) {
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("isinitbill", "=", false);
        filter.and("issplitcreate", "=", false);
        filter.and("entry.accounttype", "=", "D");
        // A zero or null calculation range and a null or empty material set each mean no limit on
        // that field.
        if (paramEntry.getCalRangeId() != null && paramEntry.getCalRangeId() > 0) {
            filter.and("entry.calrange", "=", paramEntry.getCalRangeId());
        }
        if (paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()) {
            filter.and("entry.material", "in", paramEntry.getMatIdSet());
        }
        return filter;
    }

    /**
     * 本期已审核、更新成本的标准成本差异单（本分录的物料范围）
     */
    static QFilter getMaterialDiffBillFilter(DiffAllocParamterEntry paramEntry) {
        QFilter filter = getDiffBillFilter(paramEntry);
        if (paramEntry.getMatIdSet() != null && !paramEntry.getMatIdSet().isEmpty()) {
            filter.and("entryentity.material", "in", paramEntry.getMatIdSet());
        }
        return filter;
    }

    private static QFilter getDiffBillFilter(DiffAllocParamterEntry paramEntry) {
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("bookdate", ">=", paramEntry.getStartDate());
        filter.and("bookdate", "<=", paramEntry.getEndDate());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        // Only bills that update cost take part. This base filter has no material condition;
        // callers add their own.
        filter.and("isupdatecost", "=", true);
        filter.and("entryentity.accounttype", "=", "D");
        if (paramEntry.getCalRangeId() != null && paramEntry.getCalRangeId() > 0) {
            filter.and("entryentity.calrange", "=", paramEntry.getCalRangeId());
        }
        return filter;
    }

    /**
     * 本期差异单明细（不含G类标准成本调整），差异按signnum带符号，字段名为前缀加差异类型。
     * Besides the diff allocation dimensions and the amounts the rows carry costelement,
     * costsubelement, bizdate, invbillentryid, entryid, createtype, srcbillentryid, signnum and the
     * entry's own amounts as entrydiff_g .. entrydiff_y.
     */
    private DataSet getDiffBillDetail(DiffAllocParamterEntry paramEntry, Set<Long> matIds, String queueType, String diffPrefix) {
        String diffAllocDims = getDiffAllocDims();
        QFilter filter = getDiffBillFilter(paramEntry);
        // Standard cost adjustment bills (create type G) are left out here; getStandDiff reads
        // them separately.
        filter.and("createtype", "!=", "G");
        filter.and("entryentity.queuetype", "=", queueType);
        filter.and("entryentity.material", "in", matIds);
        StringBuilder selectFields = new StringBuilder(ExFieldHelper.getSelectFieldsStr("cal_stdcostdiffbill", diffAllocDims, ""));
        selectFields.append(",bizdate as bizdate,createtype as createtype,entryentity.id as entryid,entryentity.signnum as signnum");
        selectFields.append(",entryentity.invbillentryid as invbillentryid,entryentity.srcbillentryid as srcbillentryid");
        for (String diffType : DIFF_TYPES) {
            selectFields.append(",entryentity.diff_").append(diffType).append(" as entrydiff_").append(diffType);
        }
        selectFields.append(",entryentity.subentryentity.costelement as costelement");
        selectFields.append(",entryentity.subentryentity.costsubelement as costsubelement");
        for (String diffType : DIFF_TYPES) {
            selectFields.append(",entryentity.subentryentity.ddiff_").append(diffType).append(" as ddiff_").append(diffType);
        }
        // The json subentries become rows, giving one row per difference bill entry and
        // subelement, with the entry columns repeated on each.
        DataSet dataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(ALGOKEY + ".getDiffBillDetail", "cal_stdcostdiffbill",
                selectFields.toString(), "entryentity.subentryentity", filter.toArray(), null);
        StringBuilder resultFields = new StringBuilder(diffAllocDims);
        resultFields.append(",costelement,costsubelement,bizdate,invbillentryid,entryid,createtype,srcbillentryid,signnum");
        for (String diffType : DIFF_TYPES) {
            resultFields.append(",entrydiff_").append(diffType);
        }
        for (String diffType : DIFF_TYPES) {
            // The subelement amounts are multiplied by signnum and renamed with the caller's
            // prefix; for example, ddiff_g becomes outddiff_g when diffPrefix is outddiff_. Entry
            // amounts stay unsigned, for the caller to sign.
            resultFields.append(",ddiff_").append(diffType).append("*signnum as ").append(diffPrefix).append(diffType);
        }
        return dataSet.select(resultFields.toString());
    }

    /**
     * 期末结存数量，按分摊维度汇总为balqty。
     * A balance row covers the current period when period <= current < endperiod. With compressed
     * balance data the quantities of the element rows are added; otherwise every element row repeats
     * the quantity and the largest is taken.
     */
    private DataSet getEndBalQty(DiffAllocParamterEntry paramEntry, String diffAllocDims, Set<Object> materials) {
        QFilter filter = new QFilter("period", "<=", paramEntry.getPeriod());
        filter.and("endperiod", ">", paramEntry.getPeriod());
        filter.and("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("accounttype", "=", "D");
        if (paramEntry.getCalRangeId() != null && paramEntry.getCalRangeId() > 0) {
            filter.and("calrange", "=", paramEntry.getCalRangeId());
        }
        // A null or empty material set leaves the query open to every material of the cost
        // account.
        if (materials != null && !materials.isEmpty()) {
            filter.and("material", "in", materials);
        }
        String selectFields = ExFieldHelper.getSelectFieldsStr("cal_bal", diffAllocDims, "")
                + ",costelement,costsubelement,baseqty_bal as balqty";
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".getEndBalQty", "cal_bal", selectFields, filter.toArray(), null);
        // Quantities are first summed per element and subelement, then reduced per dimension key.
        // Example: under compression, element rows of 4 and 6 give 10; without compression, every
        // element row holds the same 10, and max keeps 10 instead of summing to 20.
        dataSet = dataSet.groupBy((diffAllocDims + ",costelement,costsubelement").split(",")).sum("balqty").finish();
        Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if (Boolean.TRUE.equals(balCompress)) {
            return dataSet.groupBy(diffAllocDims.split(",")).sum("balqty").finish();
        }
        return dataSet.groupBy(diffAllocDims.split(",")).max("balqty").finish();
    }

    /**
     * 成本记录单据字段，别名带前缀。差异单回写字段（差异单id、调整单id、调整单号）初始为空格。
     */
    private String getCostRecordBillFields(String prefix) {
        // Pairs of source field and alias, in select order; the alias is prefixed when the string
        // is built.
        String[][] fields = {
                {"id", "costrecordid"}, {"entry.id", "costrecordentryid"}, {"billno", "costrecordbillno"},
                {"entry.seq", "costrecordseq"}, {"period", "periodid"}, {"calorg", "calorg"},
                {"costaccount", "costaccount"}, {"bookdate", "enddate"}, {"auditdate", "auditdate"},
                {"billtype", "outbilltypeid"}, {"localcurrency", "currencyid"}, {"adminorg", "adminorg"},
                {"calbilltype", "calbilltype"}, {"supplier", "supplier"}, {"customer", "customer"},
                {"storageorgunit", "storageorgunit"}, {"bizentityobject", "bizentityobject"}, {"biztype", "biztype"},
                {"transtype", "transtype"}, {"entry.material", "material"}, {"entry.mversion", "mversion"},
                {"entry.assist", "assist"}, {"entry.lot", "lot"}, {"entry.baseunit", "baseunitid"},
                {"entry.warehouse", "warehouse"}, {"entry.location", "location"}, {"entry.invtype", "invtypeid"},
                {"entry.invstatus", "invstatus"}, {"entry.ownertype", "ownertype"}, {"entry.owner", "owner"},
                {"entry.project", "project"}, {"entry.tracknumber", "tracknumber"}, {"entry.configuredcode", "configuredcode"},
                {"entry.calrange", "calrangeid"}, {"entry.caldimension", "caldimensionid"}, {"entry.accounttype", "accounttype"},
                {"entry.queuetype", "queuetype"}, {"entry.signnum", "signnum"}, {"entry.ecostcenter", "ecostcenter"},
                {"entry.productline", "productline"}, {"entry.noupdatecalfields", "noupdatecalfields"},
                {"entry.stocktype", "stocktype"}, {"invscheme", "invscheme"}, {"entry.wbs", "wbs"},
                {"entry.requiretype", "requiretype"}, {"entry.baseqty", "baseqty"},
                {"entry.subentrycostelement.costelement", "elementid"},
                {"entry.subentrycostelement.costsubelement", "subelementid"},
                {"entry.subentrycostelement.sub_standardcost", "standardcost"},
                {"' '", "stdcostdiffbillid"}, {"' '", "adjsutbillid"}, {"' '", "adjsutbillno"}};
        StringBuilder select = new StringBuilder();
        for (String[] field : fields) {
            if (select.length() > 0) {
                select.append(',');
            }
            // Each pair becomes "source as prefix+alias"; for prefix g this gives, for example,
            // entry.material as gmaterial.
            select.append(field[0]).append(" as ").append(prefix).append(field[1]);
        }
        // Unprefixed aliases are tracked so that an extension field with the same name as a
        // standard alias is not selected twice.
        Set<String> selected = new HashSet<>(fields.length);
        for (String[] field : fields) {
            selected.add(field[1]);
        }
        // 成本记录分录上的扩展字段，差异单按属性标识取值
        for (EntityExInfo entityExInfo : new ExFieldHelper().getEntityExInfos("cal_costrecord_subentity")) {
            String exField = entityExInfo.getPropertyName();
            // add returns false for a name already taken, which skips that field.
            if (selected.add(exField)) {
                select.append(",entry.").append(exField).append(" as ").append(prefix).append(exField);
            }
        }
        return select.toString();
    }

    /**
     * 补上查询串中还没有的维度字段
     */
    private String appendDimFields(String selectFields, String dims) {
        // Aliases are taken from the text after " as ", or from the whole field when it has none,
        // and are compared without any prefix.
        Set<String> aliases = new HashSet<>(64);
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split(" as ");
            aliases.add(parts[parts.length - 1].trim());
        }
        StringBuilder select = new StringBuilder(selectFields);
        for (String dim : dims.split(",")) {
            // Empty names, such as those left by a doubled comma, are skipped, and a dimension
            // listed twice is added only once.
            if (!dim.isEmpty() && aliases.add(dim)) {
                select.append(',').append(ExFieldHelper.getSelectFieldsStr("cal_costrecord_subentity", dim, ""));
            }
        }
        return select.toString();
    }

    /**
     * 本成本账簿本期相关的成组记录：在本期有分录的成组记录的全部分录。
     * Columns: groupid (text), type ("0" source, "1" target), costrecordentryid, weight, occupiedqty,
     * iscompleted and period (the entry's period id). Group records come from the group record
     * service in the business group model and from cal_account_grouprecord otherwise.
     */
    private DataSet getGroupRecordDataSet() {
        // Loaded once per factory. Later calls return the same dataset until closeBizGroup clears
        // it, so callers must read copies.
        if (groupRecordDataSet != null) {
            return groupRecordDataSet;
        }
        Set<Object> matIdSet = paramEntry.getMatIdSet();
        DataSet groupDataSet;
        if (AcctGroupModelHelper.isBizGroupModel()) {
            Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(1);
            // The map holds null instead of an empty material set.
            costAccount2MaterialidMap.put(paramEntry.getCostAccountId(), matIdSet == null || matIdSet.isEmpty() ? null : matIdSet);
            String selectFields = "period,groupid,type,costrecordentryid,weight,occupiedqty,iscompleted";
            String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService",
                    "getGroupRecordDS", new Object[]{costAccount2MaterialidMap, selectFields});
            // The service reports a failure as a string that starts with the exception class name
            // instead of a cache id; that string is raised as a KDBizException.
            if (cacheId.startsWith(Exception.class.getName())) {
                throw new KDBizException(cacheId);
            }
            DataSet allDataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(ALGOKEY + ".getGroupRecordDataSet"), true);
            // groupid is cast to text so both load paths give the same column type.
            allDataSet = allDataSet.select("cast(groupid as String) as groupid,type,costrecordentryid,weight,occupiedqty,iscompleted,period");
            // 只保留在本期有分录的成组记录
            DataSet curGroupIds = allDataSet.copy().filter("period = " + paramEntry.getPeriodId()).select("groupid as curgroupid").distinct();
            groupDataSet = allDataSet.join(curGroupIds).on("groupid", "curgroupid")
                    .select(allDataSet.getRowMeta().getFieldNames()).finish();
        } else {
            // First finds the groups that have an entry in this period and cost account,
            // restricted to the entry's materials when a set is given; all entries of those groups
            // are loaded afterwards.
            QFilter idFilter = new QFilter("entryentity.period", "=", paramEntry.getPeriodId());
            idFilter.and("entryentity.costaccount", "=", paramEntry.getCostAccountId());
            if (matIdSet != null && !matIdSet.isEmpty()) {
                idFilter.and("entryentity.material", "in", matIdSet);
            }
            Set<Long> groupIds = new HashSet<>(16);
            DataSet idDataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".getGroupRecordIds", "cal_account_grouprecord", "id",
                    idFilter.toArray(), null);
            for (Row row : idDataSet) {
                groupIds.add(row.getLong("id"));
            }
            if (groupIds.isEmpty()) {
                // The placeholder id keeps the IN list non-empty, so the loop below runs at least
                // once and groupDataSet is never left null; the batches are unioned into one
                // dataset.
                groupIds.add(0L);
            }
            String selectFields = "TO_CHAR(id) as groupid,entryentity.type as type,entryentity.costrecordentryid as costrecordentryid,"
                    + "entryentity.weight as weight,entryentity.occupiedqty as occupiedqty,iscompleted,entryentity.period as period";
            groupDataSet = null;
            for (List<Long> ids : Lists.partition(new ArrayList<>(groupIds), getQueryBatchSize())) {
                DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".getGroupRecordDataSet", "cal_account_grouprecord",
                        selectFields, new QFilter("id", "in", new ArrayList<>(ids)).toArray(), null);
                groupDataSet = groupDataSet == null ? dataSet : groupDataSet.union(dataSet);
            }
        }
        groupRecordDataSet = groupDataSet;
        return groupRecordDataSet;
    }

    /**
     * 本期成本记录分录（目标单据），含生成差异单所需的表头及分录字段
     */
    private Map<Long, DynamicObject> getCurPeriodCostRecordEntries(Set<Long> entryIds) {
        // Keyed by entry id. Ids not found among the audited current-period standard-cost records
        // are simply absent, which is how getGenCrossMonthGroupBill drops targets of other
        // periods.
        Map<Long, DynamicObject> entries = new HashMap<>(entryIds.size());
        String selectFields = "id,billno,calorg,costaccount,localcurrency,storageorgunit,entry.id,entry.material,entry.baseunit,"
                + "entry.invtype,entry.owner,entry.invstatus,entry.calrange,entry.caldimension,entry.warehouse,entry.location,"
                + "entry.stocktype,entry.lot,entry.assist,entry.seq,entry.queuetype";
        QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
        filter.and("period", "=", paramEntry.getPeriodId());
        filter.and("billstatus", "=", "C");
        filter.and("entry.accounttype", "=", "D");
        for (List<Long> ids : Lists.partition(new ArrayList<>(entryIds), getQueryBatchSize())) {
            QFilter batchFilter = filter.copy();
            batchFilter.and("entry.id", "in", new ArrayList<>(ids));
            DynamicObjectCollection records = QueryServiceHelper.query("cal_costrecord_subentity", selectFields, batchFilter.toArray());
            for (DynamicObject record : records) {
                entries.put(record.getLong("entry.id"), record);
            }
        }
        return entries;
    }

    /**
     * 本期已有跨期差异单（差异分摊生成的入库差异单）的成本记录分录
     */
    private Set<Long> getExistedCrossBillEntryIds(Set<Long> targetIds) {
        // Any audited, update-cost inbound bill of create type W for the target in this period
        // counts, not only those carrying the cross-month remark.
        Set<Long> existedIds = new HashSet<>(16);
        QFilter filter = getDiffBillFilter(paramEntry);
        filter.and("createtype", "=", "W");
        filter.and("entryentity.queuetype", "=", "0");
        filter.and("entryentity.invbillentryid", "in", targetIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY + ".getExistedCrossBillEntryIds", "cal_stdcostdiffbill",
                "entryentity.invbillentryid as invbillentryid", filter.toArray(), null);
        for (Row row : dataSet) {
            existedIds.add(row.getLong("invbillentryid"));
        }
        return existedIds;
    }

    /**
     * 源单据已分摊的出库差异（已审核的差异分摊出库差异单，不限期间）
     *
     * @return 源单成本记录分录id - 成本子要素 - [成本要素, ddiff_g .. ddiff_y]
     */
    private Map<Long, Map<Long, Object[]>> getSrcAllocatedDiffs(Set<Long> srcIds) {
        // There is no period condition, so a source's allocated outbound differences from any
        // period are included.
        Map<Long, Map<Long, Object[]>> srcDiffs = new HashMap<>(srcIds.size());
        StringBuilder selectFields = new StringBuilder("entryentity.invbillentryid as invbillentryid,entryentity.signnum as signnum");
        selectFields.append(",entryentity.subentryentity.costelement as costelement");
        selectFields.append(",entryentity.subentryentity.costsubelement as costsubelement");
        for (String diffType : DIFF_TYPES) {
            selectFields.append(",entryentity.subentryentity.ddiff_").append(diffType).append(" as ddiff_").append(diffType);
        }
        // 差异按signnum带符号
        StringBuilder resultFields = new StringBuilder("invbillentryid,costelement,costsubelement");
        for (String diffType : DIFF_TYPES) {
            resultFields.append(",ddiff_").append(diffType).append("*signnum as ddiff_").append(diffType);
        }
        // Queried in batches, and the amounts of several bills for one source subelement are added
        // together; for example, 60 and 40 of one type give 100.
        for (List<Long> ids : Lists.partition(new ArrayList<>(srcIds), getQueryBatchSize())) {
            QFilter filter = new QFilter("costaccount", "=", paramEntry.getCostAccountId());
            filter.and("billstatus", "=", "C");
            filter.and("createtype", "=", "W");
            filter.and("entryentity.queuetype", "=", "1");
            filter.and("entryentity.invbillentryid", "in", new ArrayList<>(ids));
            DataSet dataSet = JsonEntryServiceHelper.queryJsonSubEntryDataSet(ALGOKEY + ".getSrcAllocatedDiffs", "cal_stdcostdiffbill",
                    selectFields.toString(), "entryentity.subentryentity", filter.toArray(), null);
            dataSet = dataSet.select(resultFields.toString());
            for (Row row : dataSet) {
                Map<Long, Object[]> subDiffs = srcDiffs.computeIfAbsent(row.getLong("invbillentryid"), k -> new HashMap<>());
                // The cost element is taken from the first row seen for a subelement.
                Object[] amts = subDiffs.computeIfAbsent(row.getLong("costsubelement"), k -> newDiffAmts(row.getLong("costelement")));
                for (int i = 0; i < DIFF_TYPES.length; i++) {
                    BigDecimal amt = row.getBigDecimal("ddiff_" + DIFF_TYPES[i]);
                    // A null amount adds nothing.
                    if (amt != null) {
                        amts[i + 1] = ((BigDecimal) amts[i + 1]).add(amt);
                    }
                }
            }
        }
        return srcDiffs;
    }

    /**
     * Slot 0 holds the cost element, and slots 1 to 13 start at zero in DIFF_TYPES order, which is
     * why callers index with i + 1.
     */
    private Object[] newDiffAmts(Object costElement) {
        Object[] amts = new Object[DIFF_TYPES.length + 1];
        amts[0] = costElement;
        for (int i = 1; i < amts.length; i++) {
            amts[i] = BigDecimal.ZERO;
        }
        return amts;
    }

    /**
     * 跨期目标单据的入库差异单，金额按参数精度四舍五入。全部为0时不生成。
     *
     * @param record          目标单据成本记录分录
     * @param subElementDiffs 子要素 - [成本要素, ddiff_g .. ddiff_y]
     */
    private DynamicObject buildCrossBill(DynamicObject record, Map<Long, Object[]> subElementDiffs) {
        // A target with no source differences at all gets no bill.
        if (subElementDiffs.isEmpty()) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        BigDecimal totalDiff = BigDecimal.ZERO;
        BigDecimal[] entryDiffs = new BigDecimal[DIFF_TYPES.length];
        for (int i = 0; i < DIFF_TYPES.length; i++) {
            entryDiffs[i] = BigDecimal.ZERO;
        }
        for (Map.Entry<Long, Object[]> subElementDiff : subElementDiffs.entrySet()) {
            Object[] amts = subElementDiff.getValue();
            BigDecimal subTotal = BigDecimal.ZERO;
            BigDecimal[] subDiffs = new BigDecimal[DIFF_TYPES.length];
            for (int i = 0; i < DIFF_TYPES.length; i++) {
                // Each amount is rounded half up to the parameter precision; with precision 2,
                // 33.3333333333 becomes 33.33.
                subDiffs[i] = ((BigDecimal) amts[i + 1]).setScale(param.getPrecision(), RoundingMode.HALF_UP);
                subTotal = subTotal.add(subDiffs[i]);
            }
            // A subelement whose rounded amounts sum to zero gets no subentry, for example 5 of
            // one type and −5 of another.
            if (subTotal.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            DynamicObject subEntry = entry.getDynamicObjectCollection("subentryentity").addNew();
            subEntry.set("costelement", amts[0]);
            subEntry.set("costsubelement", subElementDiff.getKey());
            subEntry.set("costelement_id", amts[0]);
            subEntry.set("costsubelement_id", subElementDiff.getKey());
            for (int i = 0; i < DIFF_TYPES.length; i++) {
                subEntry.set("ddiff_" + DIFF_TYPES[i], subDiffs[i]);
                entryDiffs[i] = entryDiffs[i].add(subDiffs[i]);
            }
            subEntry.set("sub_adjustamt", subTotal);
            totalDiff = totalDiff.add(subTotal);
        }
        // Returns null when nothing is left after rounding, so no empty bill is saved.
        if (totalDiff.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        // The id comes from the sequence of t_cal_stdcostdiff and also forms the bill number after
        // the CBTZ prefix.
        long billId = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1)[0];
        String userId = RequestContext.get().getUserId();
        Date endDate = paramEntry.getEndDate();
        bill.set("id", billId);
        bill.set("billno", "CBTZ" + billId);
        bill.set("calorg", record.get("calorg"));
        bill.set("costaccount", record.get("costaccount"));
        bill.set("currency", record.get("localcurrency"));
        // The period and both dates come from the current entry, so the bill is booked at the
        // entry's end date.
        bill.set("period", paramEntry.getPeriodId());
        bill.set("bookdate", endDate);
        bill.set("bizdate", endDate);
        // The bill is created already audited, with status C and the current user as both creator
        // and auditor. It is also marked as updating cost, so getDiffBillFilter picks it up.
        bill.set("billstatus", "C");
        bill.set("biztype", "A");
        // Create type W on an inbound entry is what getExistedCrossBillEntryIds looks for, so a
        // rerun does not build a second bill for the same target.
        bill.set("createtype", "W");
        bill.set("isupdatecost", true);
        bill.set("srcsys", "A");
        bill.set("creator", userId);
        bill.set("auditor", userId);
        bill.set("createtime", new Date());
        bill.set("auditdate", new Date());
        bill.set("calstatus", "A");
        bill.set("remark", ResManager.loadKDString("跨期", "CostAdjustBillHelper_0", "fi-calx-algox", new Object[0]));
        bill.set("taskid", param.getTaskId());

        entry.set("seq", 1);
        entry.set("storageorgunit", record.get("storageorgunit"));
        entry.set("material", record.get("entry.material"));
        entry.set("baseunit", record.get("entry.baseunit"));
        entry.set("invtype", record.get("entry.invtype"));
        entry.set("ownertype", "bos_org");
        entry.set("owner", record.get("entry.owner"));
        entry.set("invstatus", record.get("entry.invstatus"));
        entry.set("calrange", record.get("entry.calrange"));
        entry.set("caldimension", record.get("entry.caldimension"));
        entry.set("warehouse", record.get("entry.warehouse"));
        entry.set("location", record.get("entry.location"));
        entry.set("stocktype", record.get("entry.stocktype"));
        entry.set("lot", record.get("entry.lot"));
        entry.set("assist", record.get("entry.assist"));
        entry.set("accounttype", "D");
        // The entry is inbound with signnum 1, so getTotalDiffData counts these amounts positively
        // among the period's inbound differences.
        entry.set("queuetype", "0");
        entry.set("signnum", "1");
        entry.set("entrystatus", "C");
        entry.set("ecalstatus", "A");
        entry.set("invbillid", record.get("id"));
        // Links the bill to the target's cost record entry, which is the key checked on reruns.
        entry.set("invbillentryid", record.get("entry.id"));
        entry.set("invbillnum", record.get("billno"));
        entry.set("inventryseq", record.get("entry.seq"));
        entry.set("invbizentityobject", "cal_costrecord_subentity");
        // adjustamt and the diff_ fields hold the entry totals, summed over the subentries that
        // were kept.
        entry.set("adjustamt", totalDiff);
        for (int i = 0; i < DIFF_TYPES.length; i++) {
            entry.set("diff_" + DIFF_TYPES[i], entryDiffs[i]);
        }
        return bill;
    }
}
