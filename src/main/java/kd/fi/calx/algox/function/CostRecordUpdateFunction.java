/*
 * Writes recalculated costs back to cost record entries, their per-subelement detail rows and,
 * when a database parameter is on, the cost update time of the owning records. reduce reads each
 * grouped row and turns it into one parameter array for the entry update and one for each
 * subelement in its elementinfo JSON. It then runs those arrays as batched SQL updates, each batch
 * in its own transaction, under a sharding hint built from the group's cost accounts and business
 * date range. It also emits rows downstream for every entry not created by splitting. With diff
 * update on and original_* fields present, unchanged entries and subelements are dropped before
 * writing, and output rows carry a changed flag.
 */
package kd.fi.calx.algox.function;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.DiffSubelementsHelper;

/**
 * Runs as a grouped reduce. All its state is set in the constructors, and each reduce call keeps
 * its own working collections, so groups do not share data.
 */
public class CostRecordUpdateFunction extends GroupReduceFunction {
	protected static Log log = LogFactory.getLog(CostRecordUpdateFunction.class);
	private static final long serialVersionUID = 3934156157801826311L;
	/**
	 * Has eighteen placeholders. The array from createRecordUpdateObj supplies them in the same
	 * order, with the entry id last for the where clause.
	 */
	private static final String UPDATE_COSTRECORD = "update t_cal_calcostrecordentry set funitactualcost=? , factualcost = ?, funitmaterialcost = ?, fmaterialcost = ?, funitfee = ?, ffee = ?, funitprocesscost = ?, fprocesscost = ?, funitmanufacturecost = ?, fmanufacturecost = ?, funitresource = ?, fresource = ?, fiscalculated = ?, fcostpricesource = ?,fdesignatedcost = ?,fintersettleprice=?,flocalsettleamount=? "
			+ " where fentryid = ?";
    /**
     * Takes unit cost, cost, entry id and subelement id, which is the order of the array built by
     * createRecird_ElementUpdateObj.
     */
    private static final String UPDATE_COSTRECORD_DETAIL = "update t_cal_costrecord_detail set funitactualcost=? , factualcost = ? where fentryid = ? and fcostsubelementid = ?";
    /**
     * Describes the input rows. Every field is looked up here by name.
     */
    private RowMeta rowMeta;
    /**
     * Describes the emitted rows. Whether it holds a "changed" field decides the shape of the rows
     * emitted in diff mode.
     */
    private RowMeta resultMeta;
    /**
     * Scale used when a unit cost is derived by dividing an amount by a quantity.
     */
    private static final int priceprecision = 10;
    /**
     * Number of parameter arrays per executeBatch call and per new transaction.
     */
    private int BATCH_SIZE = 1000;
    
    // 差异更新相关字段
    private boolean enableDiffUpdate = false;

    /**
     * BATCH_SIZE is unboxed into an int field, so passing null throws a NullPointerException.
     */
    public CostRecordUpdateFunction(RowMeta rowMeta, RowMeta resultMeta, Integer BATCH_SIZE) {
        this.rowMeta = rowMeta;
        this.resultMeta = resultMeta;
        this.BATCH_SIZE = BATCH_SIZE;
    }

    /**
     * Turns on diff update, which filters out unchanged rows and defers output until each entry's
     * changed state is known.
     */
    public CostRecordUpdateFunction(RowMeta rowMeta, RowMeta resultMeta, Integer BATCH_SIZE, boolean enableDiffUpdate) {
        this(rowMeta, resultMeta, BATCH_SIZE);
        this.enableDiffUpdate = enableDiffUpdate;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    /**
     * Works in four phases: build parameter arrays and output rows, filter them in diff mode,
     * write entries then details, then emit the deferred diff rows. After that it may stamp head
     * update times. The data updates finish before any deferred row is emitted, so downstream sees
     * diff rows only after their writes succeeded.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // When this is false, diff-mode rows are emitted with fourteen columns and no changed
        // flag.
        boolean hasChangedField = resultMeta.getFieldIndex("changed", false) >= 0;
        // Without original_actualcost no comparison is possible. Diff mode then writes everything
        // and marks every emitted row as changed.
        boolean hasOriginalFields = rowMeta.getFieldIndex("original_actualcost", false) >= 0;

        Iterator<RowX> it = rows.iterator();
        List<Object[]> recordUpdate_list = new ArrayList<>();
        List<Object[]> elementUpdate_list = new ArrayList<>();
        Set<Long> costAccountIDs = new HashSet<>();
        Set<Long> headIds = new HashSet<>();
        // The earliest and latest bizdate in the group bound the fbookdate range of the sharding
        // hints used for every update below.
        Date stDate = null;
        Date edDate = null;
        
        // 差异更新相关的Map
        Map<Long, BigDecimal[]> originalEntryCostMap = enableDiffUpdate ? new HashMap<>(16) : null;
        Map<Long, BigDecimal[]> newEntryCostMap = enableDiffUpdate ? new HashMap<>(16) : null;
        Map<Long, Map<String, BigDecimal>> originalElementCostMap = enableDiffUpdate ? new HashMap<>(16) : null;
        List<Object[]> collectInfoList = enableDiffUpdate ? new ArrayList<>() : null;
        
        while (it.hasNext()) {
            RowX row = it.next();
            Long entryid = row.getLong(rowMeta.getFieldIndex("entryid"));
            Long headid = row.getLong(rowMeta.getFieldIndex("headid"));
            Long rptid = row.getLong(rowMeta.getFieldIndex("rptid"));
            String costdomainid = row.getString(rowMeta.getFieldIndex("costdomainid"));
            // issplitcreate is unboxed in the conditions below, so it must be non-null.
            Boolean isSplitCreate = row.getBoolean(rowMeta.getFieldIndex("issplitcreate"));
            String billTypeNum = row.getString(rowMeta.getFieldIndex("billtypenum"));
            String calBillType = row.getString(rowMeta.getFieldIndex("calbilltype"));
            // Only the last letter of the cleaned price source goes downstream. The entry update
            // uses the full value as reworked in createRecordUpdateObj.
            String costpricesource = getLastCostPriceSrc(
                    row.getString(rowMeta.getFieldIndex("costpricesource")));
            costAccountIDs.add(row.getLong(rowMeta.getFieldIndex("costAccount")));
            Date bizDate = row.getDate(rowMeta.getFieldIndex("bizdate"));
            if (stDate == null || stDate.after(bizDate)) {
                stDate = bizDate;
            }

            if (edDate == null || edDate.before(bizDate)) {
                edDate = bizDate;
            }
            BigDecimal baseqty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty"));

            // The even positions 0, 2, 4, 6, 8 and 10 of this array hold the six unit costs. Those
            // are what the emitted rows carry, not the amounts.
            Object[] recordUpdateparams = createRecordUpdateObj(entryid, baseqty, row);
            recordUpdate_list.add(recordUpdateparams);
            
            // 差异更新：收集原始成本信息
            if (enableDiffUpdate && hasOriginalFields && !isSplitCreate) {
                BigDecimal newActualCost = row.getBigDecimal(rowMeta.getFieldIndex("actualcost"));
                BigDecimal newMaterialCost = row.getBigDecimal(rowMeta.getFieldIndex("materialcost"));
                BigDecimal newFee = row.getBigDecimal(rowMeta.getFieldIndex("fee"));
                BigDecimal newProcessCost = row.getBigDecimal(rowMeta.getFieldIndex("processcost"));
                BigDecimal newManufactureCost = row.getBigDecimal(rowMeta.getFieldIndex("manufacturecost"));
                BigDecimal newResource = row.getBigDecimal(rowMeta.getFieldIndex("resource"));
                // Both arrays keep the same six-cost order, so isCostArrayEqual can compare them
                // position by position.
                newEntryCostMap.put(entryid, new BigDecimal[]{newActualCost, newMaterialCost, newFee, newProcessCost, newManufactureCost, newResource});
                
                BigDecimal origActualCost = row.getBigDecimal(rowMeta.getFieldIndex("original_actualcost"));
                BigDecimal origMaterialCost = row.getBigDecimal(rowMeta.getFieldIndex("original_materialcost"));
                BigDecimal origFee = row.getBigDecimal(rowMeta.getFieldIndex("original_fee"));
                BigDecimal origProcessCost = row.getBigDecimal(rowMeta.getFieldIndex("original_processcost"));
                BigDecimal origManufactureCost = row.getBigDecimal(rowMeta.getFieldIndex("original_manufacturecost"));
                BigDecimal origResource = row.getBigDecimal(rowMeta.getFieldIndex("original_resource"));
                originalEntryCostMap.put(entryid, new BigDecimal[]{origActualCost, origMaterialCost, origFee, origProcessCost, origManufactureCost, origResource});
                
                // When the original detail is absent, empty or "{}", no map is stored, and every
                // subelement of this entry then counts as changed.
                int origElemIdx = rowMeta.getFieldIndex("original_elementinfo", false);
                if (origElemIdx >= 0) {
                    String origElemInfo = row.getString(origElemIdx);
                    if (origElemInfo != null && !origElemInfo.isEmpty() && !"{}".equals(origElemInfo)) {
                        try {
                            Map<String, java.math.BigDecimal> origElemMap = (Map<String, java.math.BigDecimal>) JSONUtils.cast(origElemInfo, Map.class, String.class, java.math.BigDecimal.class);
                            originalElementCostMap.put(entryid, origElemMap);
                        } catch (IOException ex) {
                            // 解析失败时不记录原始明细，后续按明细有变化处理
                        }
                    }
                }
            }
            
            // elementinfo maps a subelement id string to its cost. elementunitinfo maps the same
            // id plus the suffix "unitcost" to its unit cost.
            String elementinfo = row.getString(rowMeta.getFieldIndex("elementinfo"));
            String elementunitinfo = row.getString(rowMeta.getFieldIndex("elementunitinfo"));
            Map<String, java.math.BigDecimal> costMap = null;
            Map<String, java.math.BigDecimal> unitCostMap = null;
            try {
                costMap = (Map<String, java.math.BigDecimal>) JSONUtils.cast(elementinfo, Map.class, String.class, java.math.BigDecimal.class);
                unitCostMap = (Map<String, java.math.BigDecimal>) JSONUtils.cast(elementunitinfo, Map.class, String.class, java.math.BigDecimal.class);
            } catch (IOException ex) {
                // A malformed cost JSON stops the whole group before anything is written.
                throw new KDBizException(ex.getMessage());
            }
            
            Long subelementId;
            Iterator<Map.Entry<String, java.math.BigDecimal>> iterator = costMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, java.math.BigDecimal> costEntry = iterator.next();
                // The key must parse as a long. For key "123" the unit cost is read from
                // "123unitcost"; a missing one is derived from cost / qty.
                Object[] elementUpdate_params = createRecird_ElementUpdateObj(entryid, baseqty, Long.parseLong(costEntry.getKey()), costEntry.getValue(), unitCostMap.get(costEntry.getKey() + "unitcost"));
                elementUpdate_list.add(elementUpdate_params);
                
                // Without diff update, each subelement is emitted at once as a fifteen-column row
                // whose last value is always true.
                if (!enableDiffUpdate && !isSplitCreate) {
                    subelementId = (Long) elementUpdate_params[3];
                    collector.collect(new RowX(new Object[]{entryid, headid, billTypeNum, rptid, costdomainid, recordUpdateparams[0], recordUpdateparams[2], recordUpdateparams[4], recordUpdateparams[6], recordUpdateparams[8], recordUpdateparams[10], subelementId, calBillType,costpricesource,true}));
                }
                // In diff mode, rows are held in collectInfoList without the flag until the
                // comparison below decides it.
                if (enableDiffUpdate && !isSplitCreate) {
                    subelementId = (Long) elementUpdate_params[3];
                    collectInfoList.add(new Object[]{entryid, headid, billTypeNum, rptid, costdomainid, recordUpdateparams[0], recordUpdateparams[2], recordUpdateparams[4], recordUpdateparams[6], recordUpdateparams[8], recordUpdateparams[10], subelementId, calBillType, costpricesource});
                }
            }
            // Every head id is gathered here, split-created ones included. Diff mode may narrow
            // this set before the update time is stamped.
            headIds.add(headid);
            if (!enableDiffUpdate && !isSplitCreate) {
                // After its subelement rows, each entry gets one summary row with zero costs and
                // subelement id 0.
                collector.collect(new RowX(new Object[]{entryid, headid, billTypeNum, rptid, costdomainid, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0L, calBillType,costpricesource,true}));
            }
            if (enableDiffUpdate && !isSplitCreate) {
                collectInfoList.add(new Object[]{entryid, headid, billTypeNum, rptid, costdomainid, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 0L, calBillType, costpricesource});
            }
        }
        // These hold the group's bizdate range and feed the fbookdate conditions of each sharding
        // hint.
        Date newStDate = stDate;
        Date newEdDate = edDate;
        log.info("#################CostRecordUpdateFunction->costAccountIDs:" + costAccountIDs);
        log.info("#################CostRecordUpdateFunction—>recordUpdate_list.size:" + recordUpdate_list.size());
        log.info("#################CostRecordUpdateFunction—>elementUpdate_list.size:" + elementUpdate_list.size());
        
        DBRoute route = new DBRoute("cal");
        
        // 差异更新：确定实际需要更新的条目
        Set<Long> entryChangedIds = null;  // 条目级别成本有变化的 entryid
        Set<Long> detailChangedEntryIds = null;  // 明细级别成本有变化的 entryid
        List<Object[]> filteredRecordList = recordUpdate_list;
        List<Object[]> filteredElementList = elementUpdate_list;
        
        if (enableDiffUpdate && hasOriginalFields) {
            entryChangedIds = new HashSet<>();
            detailChangedEntryIds = new HashSet<>();
            
            // 判断条目级别成本是否有变化
            for (Map.Entry<Long, BigDecimal[]> entry : newEntryCostMap.entrySet()) {
                Long eid = entry.getKey();
                BigDecimal[] newCosts = entry.getValue();
                BigDecimal[] oldCosts = originalEntryCostMap.get(eid);
                boolean isEqual = oldCosts != null && isCostArrayEqual(oldCosts, newCosts);
                if (!isEqual) {
                    entryChangedIds.add(eid);
                }
            }
            
            // 判断明细级别成本是否有变化（只对条目级别正常的进行判断）
            List<Object[]> diffElementList = new ArrayList<>();
            // In a detail array, index 1 is the cost, index 2 the entry id and index 3 the
            // subelement id.
            for (Object[] params : elementUpdate_list) {
                Long eid = (Long) params[2];
                
                // These are entries with no original data, such as split-created ones. They are
                // written without being added to detailChangedEntryIds.
                if (!newEntryCostMap.containsKey(eid)) {
                    // 拆单创建等特殊情况，直接更新
                    diffElementList.add(params);
                    continue;
                }
                
                // 如果条目级别已有变化，直接放行
                if (entryChangedIds.contains(eid)) {
                    detailChangedEntryIds.add(eid);
                    diffElementList.add(params);
                    continue;
                }
                
                // 条目级别正常，判断明细级别
                Map<String, BigDecimal> origElemMap = originalElementCostMap.get(eid);
                if (origElemMap == null) {
                    detailChangedEntryIds.add(eid);
                    diffElementList.add(params);
                    continue;
                }
                
                Long elementId = (Long) params[3];
                // The lookup uses the id's decimal string, which matches the JSON key format. A
                // subelement missing from the original map gives null, which never equals a
                // non-null new cost.
                BigDecimal origCost = origElemMap.get(elementId.toString());
                BigDecimal newCost = (BigDecimal) params[1];
                
                // Unchanged subelements are dropped here, so an entry whose costs all match writes
                // no detail rows.
                if (!isCostEqual(origCost, newCost)) {
                    detailChangedEntryIds.add(eid);
                    diffElementList.add(params);
                }
            }
            filteredElementList = diffElementList;
            
            // 过滤 recordUpdate_list（只处理条目级别成本变化了的）
            List<Object[]> diffRecordList = new ArrayList<>(recordUpdate_list.size());
            for (Object[] params : recordUpdate_list) {
                // The entry id is the last element of an entry array, at index 17.
                Long eid = (Long) params[params.length - 1];
                if (!newEntryCostMap.containsKey(eid) || entryChangedIds.contains(eid)) {
                    diffRecordList.add(params);
                }
            }
            filteredRecordList = diffRecordList;
        }
        
        // 使用过滤后的 recordUpdate_list
        if (!filteredRecordList.isEmpty()) {
            // The hint routes every statement in this block to the shards for these cost accounts
            // and book dates. ctx.set() must run before the batches, and the try block closes the
            // context afterwards.
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range,costAccountIDs),
                    new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, newStDate),
                    new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, newEdDate)) ) {
                    ctx.set();
                    // Each partition gets its own new transaction. A failing batch is marked for
                    // rollback and rethrown as KDBizException, which ends the forEach, so the
                    // batches after it do not run.
                    Lists.partition(filteredRecordList, this.BATCH_SIZE).forEach(recordBatch -> {
                        Long startTime1 = System.currentTimeMillis();
                        try (TXHandle handler = TX.requiresNew()){
                            try {
                                DB.executeBatch(route, CostRecordUpdateFunction.UPDATE_COSTRECORD, recordBatch);
                            }catch (Throwable e) {
                                handler.markRollback();
                                log.error("CostRecordUpdateFunction->recordUpdate_list Throwable erro", e);
                                throw new KDBizException(e.getMessage());
                            }
                        }
                        Long endTime1 = System.currentTimeMillis();
                        // The time is whole seconds from integer division, so 1500 ms is logged as
                        // 1.
                        log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry分录："+recordBatch.size()+"条,耗时"+(endTime1-startTime1) / 1000+"秒");
                    });
            }
        }

        // 使用过滤后的 elementUpdate_list
        if (!filteredElementList.isEmpty()) {
            // Details are written only after all entry batches have completed, under the same
            // sharding range.
            try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                    new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range,costAccountIDs),
                    new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, newStDate),
                    new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, newEdDate)) ) {
                    ctx.set();
                    Lists.partition(filteredElementList, this.BATCH_SIZE).forEach(elementBatch -> {
                        Long startTime3 = System.currentTimeMillis();
                        try (TXHandle handler1 = TX.requiresNew()){
                            try {
                                // The helper is handed the batch with the positions of the entry
                                // id (2), the subelement id (3) and the two cost columns (0 and
                                // 1), and runs before the same batch is executed.
                                DiffSubelementsHelper.completeCostRecordSubentry(elementBatch, 2, 3, new int[]{0, 1});
                                DB.executeBatch(route, CostRecordUpdateFunction.UPDATE_COSTRECORD_DETAIL, elementBatch);
                            }catch (Throwable e) {
                                handler1.markRollback();
                                log.error("CostRecordUpdateFunction->elementUpdate_list erro", e);
                                throw new KDBizException(e.getMessage());
                            }
                        }
                        Long endTime3 = System.currentTimeMillis();
                        log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry_Detail分录："+elementBatch.size()+"条,耗时"+(endTime3-startTime3) / 1000+"秒");
                    });
            }
        }
        
        // 差异更新：输出收集的信息到下游（传递 changed 标记）
        if (enableDiffUpdate && collectInfoList != null) {
            // 合并条目级别和明细级别变化的 entryid
            Set<Long> allChangedEntryIds = new HashSet<>();
            if (entryChangedIds != null) {
                allChangedEntryIds.addAll(entryChangedIds);
            }
            if (detailChangedEntryIds != null) {
                allChangedEntryIds.addAll(detailChangedEntryIds);
            }
            
            // An entry counts as changed if either its totals or any subelement differed. In that
            // case all of its rows, the zero summary row included, carry true.
            for (Object[] info : collectInfoList) {
                Long eid = (Long) info[0];
                // With no original fields nothing was compared, so the flag is always true.
                boolean changed = !hasOriginalFields || allChangedEntryIds.contains(eid);
                if (hasChangedField) {
                    // 新格式：添加 changed 字段
                    Object[] row = new Object[info.length + 1];
                    System.arraycopy(info, 0, row, 0, info.length);
                    row[info.length] = changed;
                    collector.collect(new RowX(row));
                } else {
                    // 兼容旧格式
                    collector.collect(new RowX(info));
                }
            }
        }
        
        // 更新成本更新时间
        if (!CalDbParamServiceHelper.getBoolean(CalDbParamConstant.UPDATE_CR_COSTUPDATETIME)) {
            return;
        }
        
        // 差异更新：如果没有任何变化，跳过更新成本更新时间
        Set<Long> updateTimeHeadIds = headIds;
        // The sets are non-null only when diff filtering ran, so without original fields every
        // collected head is stamped.
        if (enableDiffUpdate && entryChangedIds != null && detailChangedEntryIds != null) {
            // 合并所有变化了的 entryid（条目级别和明细级别）
            Set<Long> allChangedIds = new HashSet<>();
            allChangedIds.addAll(entryChangedIds);
            allChangedIds.addAll(detailChangedEntryIds);
            
            // Split-created entries never enter either set. A group whose only writes came from
            // split rows therefore gets no update time.
            if (allChangedIds.isEmpty()) {
                // 整个分组没有任何变化，跳过更新
                return;
            }
            
            // 根据 allChangedIds 反查对应的 headId
            // 只更新有变化条目对应的单据的 fcostupdatetime
            if (!allChangedIds.isEmpty() && collectInfoList != null) {
                // collectInfoList holds only entries that were not split-created, so only their
                // head ids can be chosen.
                Set<Long> changedHeadIds = new HashSet<>();
                for (Object[] info : collectInfoList) {
                    Long eid = (Long) info[0];
                    Long hid = (Long) info[1];
                    if (allChangedIds.contains(eid)) {
                        changedHeadIds.add(hid);
                    }
                }
                updateTimeHeadIds = changedHeadIds;
            }
        }
        
        // This check is reached with an empty set when diff filtering narrowed the heads to none.
        if (updateTimeHeadIds.isEmpty()) {
            return;
        }
        
        try (ShardingHintContext ctx = ShardingHintContext.create("t_cal_calcostrecord",
                new ShardingHintContext.ShardingHintCondition("fcostaccountid", FilterType.in_range,costAccountIDs),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, newStDate),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, newEdDate)) ) {
            ctx.set();
            List<Long> allHeadIds = new ArrayList<>(updateTimeHeadIds);
            // Sorting makes every batch update head rows in ascending fid order.
            allHeadIds.sort(Comparator.naturalOrder());
            Lists.partition(allHeadIds, this.BATCH_SIZE).forEach(headBatch -> {
                Long startTime4 = System.currentTimeMillis();
                try (TXHandle handler1 = TX.requiresNew()){
                    try {
                        headBatch.sort(Comparator.naturalOrder());
                        List<Object[]> params1 = new ArrayList<>(4);
                        for (Long id : headBatch) {
                            params1.add(new Object[]{id});
                        }
                        // getDate() stamps the time of the database server, not the application
                        // clock.
                        String sql = "update t_cal_calcostrecord set fcostupdatetime = getDate() where fid = ?";
                        DB.executeBatch(route, sql, params1);
                    }catch (Throwable e) {
                        handler1.markRollback();
                        log.error("CostRecordUpdateFunction->elementUpdate_list erro", e);
                        throw new KDBizException(e.getMessage());
                    }
                }
                Long endTime4 = System.currentTimeMillis();
                log.info("#################CostRecordUpdateFunction—>更新COSTRECORDEntry_Detail分录："+headBatch.size()+"条,耗时"+(endTime4-startTime4) / 1000+"秒");
            });
        }
    }
    
    /**
     * 创建分录表更新的参数对象
     * 
     * @param recordId 分录表id
     * @param qty 数量
     * @param row 输入数据对应的RowX存储实体
     * @return 分录表更新参数
     */
    private Object[] createRecordUpdateObj(Long recordId, BigDecimal qty, RowX row) {
        // 金额
        BigDecimal actualcost = row.getBigDecimal(rowMeta.getFieldIndex("actualcost"));
        // The amounts are written as read. They are also the dividends when a unit cost has to be
        // derived.
        BigDecimal materialCost = row.getBigDecimal(rowMeta.getFieldIndex("materialcost"));
        BigDecimal fee = row.getBigDecimal(rowMeta.getFieldIndex("fee"));
        BigDecimal processcost = row.getBigDecimal(rowMeta.getFieldIndex("processcost"));
        BigDecimal manufacturecost = row.getBigDecimal(rowMeta.getFieldIndex("manufacturecost"));
        BigDecimal resource = row.getBigDecimal(rowMeta.getFieldIndex("resource"));

        // 单位成本，为空或为零时按金额/数量计算
        BigDecimal unitactualcost = row.getBigDecimal(rowMeta.getFieldIndex("unitactualcost"));
        // A null or zero unit cost is derived from amount / quantity at scale 10, HALF_UP. For
        // example, 100 / 3 gives 33.3333333333. With a zero quantity the unit cost is kept as
        // read. The amount must then be non-null, or the division throws.
        if ((unitactualcost == null || unitactualcost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
        	unitactualcost = actualcost.divide(qty, CostRecordUpdateFunction.priceprecision,
                    RoundingMode.HALF_UP);
        }
        BigDecimal unitmaterialcost = row.getBigDecimal(rowMeta.getFieldIndex("unitmaterialcost"));
        if ((unitmaterialcost == null || unitmaterialcost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
        	unitmaterialcost = materialCost.divide(qty, CostRecordUpdateFunction.priceprecision, RoundingMode.HALF_UP);
        }
        BigDecimal unitfee = row.getBigDecimal(rowMeta.getFieldIndex("unitfee"));
        if ((unitfee == null || unitfee.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
        	unitfee = fee.divide(qty, CostRecordUpdateFunction.priceprecision, RoundingMode.HALF_UP);
        }
        BigDecimal unitprocesscost = row.getBigDecimal(rowMeta.getFieldIndex("unitprocesscost"));
        if ((unitprocesscost == null || unitprocesscost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
        	unitprocesscost = processcost.divide(qty, CostRecordUpdateFunction.priceprecision,
                    RoundingMode.HALF_UP);
        }
        BigDecimal unitmanufacturecost = row.getBigDecimal(rowMeta.getFieldIndex("unitmanufacturecost"));
        if ((unitmanufacturecost == null || unitmanufacturecost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
        	unitmanufacturecost = manufacturecost.divide(qty, CostRecordUpdateFunction.priceprecision,
                    RoundingMode.HALF_UP);
        }
        BigDecimal unitresource = row.getBigDecimal(rowMeta.getFieldIndex("unitresource"));
        if ((unitresource == null || unitresource.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
        	unitresource = resource.divide(qty, CostRecordUpdateFunction.priceprecision, RoundingMode.HALF_UP);
        }
        // 是否指定成本，价格来源
        boolean designatedcost = row.getBoolean(rowMeta.getFieldIndex("designatedcost"));
        String costpricesource = row.getString(rowMeta.getFieldIndex("costpricesource"));
        // The flag is written as the string "1" or "0", not as a boolean.
        String designatedcostStr = "0";
        if (designatedcost) {
            designatedcostStr = "1";
        }
        String costpricesourcetype = row.getString(rowMeta.getFieldIndex("costpricesourcetype"));
        // A split-bill source type clears the price source to a single space and forces the
        // designated flag to "0", whatever designatedcost held.
        if ("splitbill".equals(costpricesourcetype)) {
            costpricesource = " ";
            designatedcostStr = "0";
        } else if (StringUtils.isNotEmpty(costpricesourcetype)) {
            // Any other non-empty type can raise the flag to "1" but never clear it. The price
            // source is then replaced by the value the enum derives from the old source and the
            // type.
            String designated = CostPriceSourceTypeEnum.getDesignatedByCostPriceSource(costpricesourcetype);
            if ("1".equals(designated)) {
                designatedcostStr = "1";
            }
            costpricesource = CostPriceSourceTypeEnum.getCostPriceSourceValue(costpricesource, costpricesourcetype);
        }
        
        BigDecimal interSettlePrice = row.getBigDecimal(rowMeta.getFieldIndex("intersettleprice"));
        BigDecimal localSettleAmount = row.getBigDecimal(rowMeta.getFieldIndex("localsettleamount"));
        // Position 12 is the constant "1" written to fiscalculated. recordId comes last to fill
        // the where clause.
        return new Object[] {unitactualcost,actualcost,unitmaterialcost, materialCost,unitfee,fee,unitprocesscost,processcost,unitmanufacturecost,
                             manufacturecost,unitresource,resource,"1",costpricesource,designatedcostStr,interSettlePrice,localSettleAmount,
                             recordId };
    }

    /**
     * 创建分录详情表更新的参数对象
     * 
     * @param recordId 分录表id
     * @param qty 数量
     * @param elementId 成本要素id
     * @param cost 成本
     * @param unitCost 单位成本
     * @return 分录详情表更新参数
     */
    private Object[] createRecird_ElementUpdateObj(Long recordId, BigDecimal qty, long elementId, BigDecimal cost, BigDecimal unitCost) {
        // A non-zero incoming unit cost is kept unchanged, whatever the cost and quantity.
        BigDecimal currentUnitCost = unitCost;
        // Same rule as for entries: a missing or zero unit cost becomes cost / qty at scale 10,
        // unless qty is zero.
        if ((currentUnitCost == null || currentUnitCost.compareTo(BigDecimal.ZERO) == 0) && qty.compareTo(BigDecimal.ZERO) != 0) {
        	currentUnitCost = cost.divide(qty, CostRecordUpdateFunction.priceprecision,RoundingMode.HALF_UP);
        }
        // The layout is the one DiffSubelementsHelper is given index positions for and that
        // UPDATE_COSTRECORD_DETAIL binds.
        return new Object[] {currentUnitCost,cost,recordId,elementId};
    }

    /**
     * 返回最后的价格来源类型
     * 
     * @param costPriceSource 价格来源
     */
    public String getLastCostPriceSrc(String costPriceSource) {
        // A null, empty or blank input returns an empty string.
        if (costPriceSource == null || StringUtils.isBlank(costPriceSource)) {
        	return "";
        }
        // All whitespace is removed and letters are upper-cased, so " a, b " becomes "A,B".
        String upperStr = costPriceSource.replaceAll("\\s+", "").toUpperCase();

        // One trailing comma is skipped: "A,B," yields "B". Only one character is ever returned,
        // so "A,BC" yields "C".
        if (upperStr.endsWith(",")) {
            return upperStr.substring(upperStr.length() - 2, upperStr.length() - 1);
        }
        return upperStr.substring(upperStr.length() - 1);

    }
    
    // ========== 差异更新辅助方法 ==========
    
    private static boolean isCostEqual(BigDecimal a, BigDecimal b) {
        // Two nulls count as equal, and one null against a value counts as a change.
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // compareTo ignores scale, so 1.0 and 1.00 are equal.
        return a.compareTo(b) == 0;
    }
    
    /**
     * Arrays of different length differ, and elements are compared only by position. Any single
     * mismatching cost makes the entry count as changed.
     */
    private static boolean isCostArrayEqual(BigDecimal[] oldCosts, BigDecimal[] newCosts) {
        if (oldCosts == null && newCosts == null) {
            return true;
        }
        if (oldCosts == null || newCosts == null) {
            return false;
        }
        if (oldCosts.length != newCosts.length) {
            return false;
        }
        for (int i = 0; i < oldCosts.length; i++) {
            if (!isCostEqual(oldCosts[i], newCosts[i])) {
                return false;
            }
        }
        return true;
    }

}
