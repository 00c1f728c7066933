/*
 * The constructor turns each parameter entry into a CalOutRange and sorts the ranges. From the
 * sorted list it derives the cost book map, the organization-to-period map and a second list
 * merged per book and period. Creating a CostAccount for each distinct book queries the database,
 * so construction is not cheap and throws if a book is missing. All derived collections follow the
 * sorted range order, so the results do not depend on the order of the parameter entries.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * 一次出库核算的数据范围：每个成本账簿、核算范围一条 CalOutRange，以及涉及的成本账簿信息。
 * <p>
 * 由核算参数的分录构建。物料ID统一转为 Long，并按核算参数 query_in_spritsize 分批（用于 IN 条件）；
 * 不限物料的范围没有物料批次。启用了即时计价（移动加权、先进先出）时，要连同以后期间的业务一起计算
 * （isNeedCalculatedLater）。持有对象会传入计算函数，所以可序列化。
 */
public class CalOutDataRangeHolder implements Serializable {

    private static final long serialVersionUID = -1204875096541838764L;

    /** 出库核算范围 */
    private final List<CalOutRange> calOutRangeList;
    /** 按成本账簿、期间合并（不分核算范围）的出库核算范围 */
    private final List<CalOutRange> mergeRangeListNoRangeId;
    /** 成本账簿ID -> 成本账簿信息 */
    private final Map<Long, CostAccount> costAccountMap;
    /** 核算组织ID -> 范围涉及的期间ID */
    private final Map<Long, Set<Long>> calorgMapPeriod;
    /** 是否需要计算以后期间 */
    private final boolean needCalculatedLater;

    public CalOutDataRangeHolder(CalCulateOutParams param) {
        // The batch size is read once and shared by every range, merged ones included; a value of
        // 0 or less puts each range's materials in a single batch.
        int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
        List<CalOutRange> ranges = new ArrayList<>(param.getEntrys().size());
        for (CalCulateOutParamEntry entry : param.getEntrys().values()) {
            ranges.add(new CalOutRange(entry, batchSize));
        }
        // Sorting comes before the maps and the merged list are built, so their insertion order
        // also follows book, period and range.
        ranges.sort(RANGE_ORDER);
        this.calOutRangeList = Collections.unmodifiableList(ranges);

        this.costAccountMap = new LinkedHashMap<>(16);
        this.calorgMapPeriod = new LinkedHashMap<>(16);
        for (CalOutRange range : ranges) {
            // Each distinct book is loaded once, through the CostAccount constructor, in sorted
            // order; a book that does not exist aborts construction with the exception thrown
            // there.
            costAccountMap.computeIfAbsent(range.getCostAccountId(), CostAccount::new);
            // Periods are collected per organization without duplicates, e.g. two ranges of org 1
            // in period 10 and one in period 11 give 1 -> {10, 11}.
            calorgMapPeriod.computeIfAbsent(range.getCalOrgId(), k -> new LinkedHashSet<>(4)).add(range.getPeriodId());
        }
        // The merged list is built from the sorted list, so each merged range takes its
        // organization, dates and period from the range with the lowest range ID in its book and
        // period.
        this.mergeRangeListNoRangeId = Collections.unmodifiableList(mergeNoRangeId(ranges, batchSize));
        this.needCalculatedLater = param.hasCalInTimeAccountType();
    }

    /** 按成本账簿、期间、核算范围排序，使范围顺序不依赖参数分录的存放顺序 */
    private static final Comparator<CalOutRange> RANGE_ORDER = Comparator
            .comparing(CalOutRange::getCostAccountId, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(CalOutRange::getPeriodId, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparing(CalOutRange::getCalRangeId, Comparator.nullsFirst(Comparator.naturalOrder()));

    /**
     * 同一成本账簿、期间的范围合并为一条，核算范围为空；其中任一范围不限物料则合并后不限物料，
     * 否则物料取并集后重新分批。
     */
    private static List<CalOutRange> mergeNoRangeId(List<CalOutRange> ranges, int batchSize) {
        Map<String, CalOutRange> merged = new LinkedHashMap<>(16);
        Map<String, Set<Long>> mergedMaterials = new LinkedHashMap<>(16);
        for (CalOutRange range : ranges) {
            // The key joins the IDs as text, so null IDs become the word null and still group
            // together.
            String key = range.getCostAccountId() + "#" + range.getPeriodId();
            CalOutRange first = merged.get(key);
            if (first == null) {
                merged.put(key, range);
                // A null material set in this map marks the group as unrestricted; once a group is
                // null it stays null.
                mergedMaterials.put(key, range.isAllMaterial() ? null : new LinkedHashSet<>(range.getMaterialIds()));
                continue;
            }
            Set<Long> materials = mergedMaterials.get(key);
            // The group is already unrestricted, and later ranges cannot narrow it.
            if (materials == null) {
                continue;
            }
            if (range.isAllMaterial()) {
                // One unrestricted range widens the whole group, e.g. a range with materials {1,2}
                // merged with an all-materials range gives all materials.
                mergedMaterials.put(key, null);
            } else {
                materials.addAll(range.getMaterialIds());
            }
        }
        List<CalOutRange> result = new ArrayList<>(merged.size());
        for (Map.Entry<String, CalOutRange> entry : merged.entrySet()) {
            // A new range is built instead of reusing first, so calRangeId is cleared and the
            // materials are split again; a group with a single range still gets a fresh copy.
            result.add(new CalOutRange(entry.getValue(), mergedMaterials.get(entry.getKey()), batchSize));
        }
        return result;
    }

    public List<CalOutRange> getCalOutRangeList() {
        return calOutRangeList;
    }

    public List<CalOutRange> getMergeRangeListNoRangeId() {
        return mergeRangeListNoRangeId;
    }

    public Map<Long, CostAccount> getCostAccountMap() {
        return costAccountMap;
    }

    public Set<Long> getCostAccountSet() {
        // The set is a copy, so callers can change it without affecting the holder.
        return new HashSet<>(costAccountMap.keySet());
    }

    public Map<Long, Set<Long>> getCalorgMapPeriod() {
        return calorgMapPeriod;
    }

    /**
     * 成本账簿的当前期间ID（构建时读取）；不在范围内或未结束初始化的账簿为 null。
     */
    public Long getCurrentPeirod(Long costAccountId) {
        CostAccount account = costAccountMap.get(costAccountId);
        return account == null ? null : account.getCurrentPeriod();
    }

    public boolean isNeedCalculatedLater() {
        return needCalculatedLater;
    }

    /**
     * 一个成本账簿在一个核算范围、一个期间内的出库核算范围。
     */
    public static class CalOutRange implements Serializable {

        private static final long serialVersionUID = 5526710318547205623L;

        private final Long costAccountId;
        private final Long calOrgId;
        /** 核算范围ID；按账簿合并的范围为 null */
        private final Long calRangeId;
        private final Long periodId;
        /** 期间，年*100+期间号 */
        private final int period;
        private final Date startDate;
        private final Date endDate;
        /** 是否不限物料 */
        private final boolean allMaterial;
        /** 物料ID分批；不限物料时为空 */
        private final List<Set<Object>> materialSetList;

        CalOutRange(CalCulateOutParamEntry entry, int batchSize) {
            this.costAccountId = entry.getCostAccountId();
            this.calOrgId = entry.getCalOrgId();
            this.calRangeId = entry.getCalrangeId();
            this.periodId = entry.getPeriodId();
            this.period = entry.getPeriod();
            this.startDate = entry.getStartDate();
            this.endDate = entry.getEndDate();
            this.allMaterial = entry.isAllMaterial();
            Set<Long> materialIds = new LinkedHashSet<>(16);
            if (!allMaterial) {
                for (Object materialId : entry.getMaterialIdSet()) {
                    // Converting through toString accepts Long, Integer or numeric text IDs; a
                    // non-numeric value throws NumberFormatException.
                    materialIds.add(Long.valueOf(materialId.toString()));
                }
            }
            // For an unrestricted range the set is empty, so split returns an empty list.
            this.materialSetList = split(materialIds, batchSize);
        }

        /**
         * 合并范围：沿用 first 的账簿、组织、期间信息，不带核算范围。
         *
         * @param materialIds 合并后的物料；null 表示不限物料
         */
        CalOutRange(CalOutRange first, Set<Long> materialIds, int batchSize) {
            this.costAccountId = first.costAccountId;
            this.calOrgId = first.calOrgId;
            this.calRangeId = null;
            this.periodId = first.periodId;
            this.period = first.period;
            this.startDate = first.startDate;
            this.endDate = first.endDate;
            this.allMaterial = materialIds == null;
            // Dates and period come from first alone; the other ranges in the group contribute
            // only materials.
            this.materialSetList = split(allMaterial ? Collections.emptySet() : materialIds, batchSize);
        }

        /**
         * 按批量大小拆分物料；批量不大于 0 时不拆分。
         */
        private static List<Set<Object>> split(Set<Long> materialIds, int batchSize) {
            List<Set<Object>> list = new ArrayList<>(4);
            Set<Object> batch = null;
            for (Long materialId : materialIds) {
                // A new batch starts with the first ID and whenever the current batch is full,
                // e.g. 5 IDs with batchSize 2 give batches of 2, 2 and 1; with batchSize 0 all 5
                // go into one batch.
                if (batch == null || (batchSize > 0 && batch.size() >= batchSize)) {
                    batch = new HashSet<>(16);
                    list.add(batch);
                }
                batch.add(materialId);
            }
            return list;
        }

        /**
         * 全部物料ID（各批合并）；不限物料时为空
         */
        public Set<Long> getMaterialIds() {
            Set<Long> ids = new LinkedHashSet<>(16);
            for (Set<Object> batch : materialSetList) {
                for (Object id : batch) {
                    // Batches only ever hold Long values, so this cast cannot fail; IDs come out
                    // in batch order, and the order within each HashSet batch is not the original
                    // order.
                    ids.add((Long) id);
                }
            }
            return ids;
        }

        public Long getCostAccountId() {
            return costAccountId;
        }

        public Long getCalOrgId() {
            return calOrgId;
        }

        public Long getCalRangeId() {
            return calRangeId;
        }

        public Long getPeriodId() {
            return periodId;
        }

        public int getPeriod() {
            return period;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public boolean isAllMaterial() {
            return allMaterial;
        }

        public List<Set<Object>> getMaterialSetList() {
            return materialSetList;
        }
    }
}
