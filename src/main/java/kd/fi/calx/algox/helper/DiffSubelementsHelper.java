/*
 * Adds zero-cost rows to cal_costrecord_detail for cost sub-elements that an entry lacks after
 * compression. completeCostRecordSubentry builds a map of entry id to wanted sub-element ids from
 * the parameter arrays, optionally skipping arrays whose listed costs are all zero. It then reads
 * the existing detail rows of those entries, removes the pairs already present, and saves zero
 * rows for the rest, numbered after each entry's highest seqnum. All of this runs only when the
 * compression parameter read by isEnableDiffSubParam is on.
 */
package kd.fi.calx.algox.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * cal_costrecord_detail表数据压缩后，补齐0值数据
 */
public class DiffSubelementsHelper {

    /**
     * 补齐0值数据，供压缩使用
     * detailParams中需要有entryid、subelementid下标
     * @param detailParams 明细参数
     * @param entryidIndex 分录id下标
     * @param subelementidIndex 子要素下标
     */
    public static void completeCostRecordSubentry(List<Object[]> detailParams, int entryidIndex, int subelementidIndex) {
        // A null cost index array means every array is taken, whatever its cost values.
        completeCostRecordSubentry(detailParams, entryidIndex, subelementidIndex, null);
    }

    /**
     * 补齐0值数据，供压缩使用
     * @param detailParams 明细参数
     * @param entryidIndex 分录id下标
     * @param subelementidIndex 子要素下标
     * @param costIndexs 成本下标(起码有一个成本不为0才能补齐数据)
     */
    public static void completeCostRecordSubentry(List<Object[]> detailParams, int entryidIndex, int subelementidIndex, int[] costIndexs) {
        if(!isEnableDiffSubParam()) {// 不启用成本明细压缩参数则 不需要补齐
            return ;
        }
        // Pending pairs: entry id to sub-element ids still to check; the map shrinks as existing
        // rows are found.
        Map<Long, Set<Long>> needCompleteEntryId2SubelementIdsMap = new HashMap<>(4);
        for(Object[] detailParam : detailParams) {
            // The values at both indexes must be Long, or the casts throw ClassCastException.
            Long entryId = (Long)detailParam[entryidIndex];
            Long subelementId = (Long)detailParam[subelementidIndex];
            // A null or empty index array skips the zero test entirely.
            if(costIndexs != null && costIndexs.length > 0) { // 判断成本是不是都为0
                boolean unitCostOrCostZero = true;
                for(int unitCostOrCostIndex : costIndexs) {
                    Object unitCostOrCostObj = detailParam[unitCostOrCostIndex];
                    // Cost slots must hold BigDecimal or null; for example, indexes {3,4} holding
                    // 0 and null skip the array, while 0 and 1.5 keep it.
                    unitCostOrCostObj = unitCostOrCostObj == null ? BigDecimal.ZERO : unitCostOrCostObj; // null 统一转为0
                    BigDecimal unitCostOrCost = (BigDecimal)unitCostOrCostObj;
                    if(unitCostOrCost.compareTo(BigDecimal.ZERO) != 0) {
                        unitCostOrCostZero = false;
                        break;
                    }
                }
                if(unitCostOrCostZero) {
                    continue; // 如果为0 则不需要补齐
                }
            }
            Set<Long> subelementIds = needCompleteEntryId2SubelementIdsMap.computeIfAbsent(entryId, k -> new HashSet<>(4));
            subelementIds.add(subelementId);
        }
        // Returning here avoids a query with an empty in-list when every array was skipped.
        if(needCompleteEntryId2SubelementIdsMap.isEmpty()) {
            return ;
        }
        DataSet detailDataSet =  null;
        // With 4000 or more entry ids, the ids are split into ORM inputs of up to 4000 each and
        // merged into one DataSet; for example, 9000 ids give inputs of 4000, 4000 and 1000.
        if(needCompleteEntryId2SubelementIdsMap.size() >= 4000) { // 超过4000条时分批查询
            List<Input> detailInputs = new ArrayList<>(4);
            Lists.partition(Arrays.asList(needCompleteEntryId2SubelementIdsMap.keySet().toArray()), 4000).forEach((list) -> {
                QFilter filter1 = new QFilter("entryid", "in", list);
                Input input = new OrmInput("cal_costrecord_detail", "cal_costrecord_detail", "id,entryid,costsubelement,seqnum,material,currency,baseunit,baseqty",filter1.toArray());
                detailInputs.add(input);
            });
            detailDataSet = Algo.create("cal_costrecord_detail").createDataSet(detailInputs.toArray(new Input[0]));
        } else {
            QFilter filter = new QFilter("entryid", "in", needCompleteEntryId2SubelementIdsMap.keySet());
            detailDataSet = QueryServiceHelper.queryDataSet("cal_costrecord_detail", "cal_costrecord_detail", "id,entryid,costsubelement,seqnum,material,currency,baseunit,baseqty", filter.toArray(), null);
        }
        // Per-entry values remembered from existing rows; material, currency, unit and quantity
        // keep the last row read for the entry, and seq keeps the highest.
        Map<Long, Integer> entryid2MaxSeqMap = new HashMap<>(4);
        Map<Long, Long> entryid2MaterialIdMap = new HashMap<>(4);
        Map<Long, Long> entryid2CurrencyIdMap = new HashMap<>(4);
        Map<Long, Long> entryid2BaseUnitIdMap = new HashMap<>(4);
        Map<Long, BigDecimal> entryid2BaseQtyMap = new HashMap<>(4);
        for(Row row : detailDataSet) {
            Long fentryid = row.getLong("entryid");
            Long fcostsubelementid = row.getLong("costsubelement");
            Integer fseq = row.getInteger("seqnum");
            Long fmaterialid = row.getLong("material");
            Long fcurrencyid = row.getLong("currency");
            Long fbaseunitid = row.getLong("baseunit");
            BigDecimal fbaseqty = row.getBigDecimal("baseqty");
            Integer maxSeq = entryid2MaxSeqMap.get(fentryid);
            if(maxSeq == null || maxSeq != null && fseq.intValue() > maxSeq.intValue()) {
                entryid2MaxSeqMap.put(fentryid, fseq);
            }
            entryid2MaterialIdMap.put(fentryid, fmaterialid);
            entryid2CurrencyIdMap.put(fentryid, fcurrencyid);
            entryid2BaseUnitIdMap.put(fentryid, fbaseunitid);
            entryid2BaseQtyMap.put(fentryid, fbaseqty);
            // Rows of entries that are no longer pending still update the maps above, but do not
            // touch the pending map.
            Set<Long> subelementIds = needCompleteEntryId2SubelementIdsMap.get(fentryid);
            if(subelementIds == null) {
                continue;
            }
            subelementIds.remove(fcostsubelementid);
            if(subelementIds.isEmpty()) {
                // An entry is dropped once all of its wanted sub-elements are found to exist.
                needCompleteEntryId2SubelementIdsMap.remove(fentryid);
            }
        }
        if(needCompleteEntryId2SubelementIdsMap.isEmpty()) {
            return ;
        }
        List<DynamicObject> detailInfos = new ArrayList<>(4);
        // The returned map is looked up by sub-element id to fill costelement on each new row.
        Map<Long, Long> subelement2elementIdMap = CostElementHelper.getCostElementBySub(Collections.emptySet());
        for(Map.Entry<Long, Set<Long>> entry : needCompleteEntryId2SubelementIdsMap.entrySet()) {
            Long entryId = entry.getKey();
            Set<Long> subelementIds = entry.getValue();
            // An entry with no existing detail row has no seq value, so no rows are added for it.
            Integer seq = entryid2MaxSeqMap.get(entryId);
            if(seq == null) {
                continue;
            }
            for(Long subelementId : subelementIds) {
                // Numbering continues from the entry's highest seqnum; for example, max 5 with two
                // missing sub-elements gives 6 and 7.
                seq = seq.intValue() + 1;
                DynamicObject detailInfo = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_detail");
                detailInfo.set("seqnum", seq);
                detailInfo.set("entryid", entryId);
                detailInfo.set("costelement", subelement2elementIdMap.get(subelementId));
                detailInfo.set("costsubelement", subelementId);
                detailInfo.set("material", entryid2MaterialIdMap.get(entryId));
                detailInfo.set("baseunit", entryid2BaseUnitIdMap.get(entryId));
                detailInfo.set("baseqty", entryid2BaseQtyMap.get(entryId));
                detailInfo.set("unitstandardcost", BigDecimal.ZERO);
                detailInfo.set("standardcost", BigDecimal.ZERO);
                detailInfo.set("unitactualcost", BigDecimal.ZERO);
                detailInfo.set("actualcost", BigDecimal.ZERO);
                detailInfo.set("currency", entryid2CurrencyIdMap.get(entryId));
                detailInfos.add(detailInfo);
                // Saves in groups of 1000 to bound each save call; any remainder is saved after
                // the loop.
                if(detailInfos.size() >= 1000) {
                    SaveServiceHelper.save(detailInfos.toArray(new DynamicObject[0]));
                    detailInfos.clear();
                }
            }
        }
        if(!detailInfos.isEmpty()) {
            SaveServiceHelper.save(detailInfos.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 是否启用数据压缩参数
     */
    public static boolean isEnableDiffSubParam() {
        // Gates the completion work above; when this is false, no query or save runs.
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
    }
}
