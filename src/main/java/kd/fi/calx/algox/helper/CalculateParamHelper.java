/*
 * Turns the data of the out-bound calculation form into one CalCulateOutParams.
 * buildDistributedParam copies the running modes and switches, turns the saved bill filter into a
 * script and groups the ticked check items. It then adds one entry per cost account row, with the
 * material set from getMaterialIds. getMaterialIds resolves materials in one of three ways,
 * querying bd_material or walking the bd_materialgroup tree; the number-range way also writes
 * start and end material numbers onto the same param object. getJobType only reads the task type
 * parameter used for scheduling.
 */
package kd.fi.calx.algox.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.constant.CalDbParamConstant;

/**
 * 出库核算参数：由出库核算界面（cal_out_calculate）的数据生成 CalCulateOutParams，以及出库核算调度任务的类型。
 */
public class CalculateParamHelper {

    /**
     * 单据筛选条件所针对的实体
     */
    private static final String BILL_FILTER_ENTITY = "cal_costrecord_subentity";

    private CalculateParamHelper() {
    }

    /**
     * 出库核算调度任务的类型，取核算参数 CALX_TASK_TYPE（如 realtime）。
     */
    public static JobType getJobType() {
        String taskType = CalDbParamServiceHelper.getString(CalDbParamConstant.CALX_TASK_TYPE, null);
        // A missing parameter passes null on to JobType.getJobType; a set value is trimmed and
        // upper-cased first, so " realtime " becomes "REALTIME".
        return JobType.getJobType(taskType == null ? null : taskType.trim().toUpperCase());
    }

    /**
     * 由出库核算界面的数据生成核算参数。
     * <p>
     * 每行成本账簿生成一个参数分录，物料范围按该行的 起始物料/结束物料/物料分组 确定，都没有时为全部物料。
     * 分布式计算时分录按行上的核算范围原样保存（没有核算范围的分录由拆分子任务时再展开为账簿下的全部核算范围）；
     * 否则没有核算范围的行立即展开为账簿下全部已审核、可用的核算范围。
     *
     * @param isMatrix       是否按矩阵核算
     * @param isDistributed  是否分布式计算
     * @param calOutDyc      出库核算界面的数据
     * @param querySchemeId  查询方案id
     * @return 核算参数，核算编号由调用方设置
     */
    public static CalCulateOutParams buildDistributedParam(boolean isMatrix, boolean isDistributed,
            DynamicObject calOutDyc, Long querySchemeId) {
        CalCulateOutParams param = new CalCulateOutParams();
        // 计价方法的运行模式，0 表示不计算
        param.setWeightavgRunningMode(calOutDyc.getInt("weightavg"));
        param.setSppriceRunningMode(calOutDyc.getInt("spprice"));
        param.setMovedavgRunningMode(calOutDyc.getInt("movedavg"));
        param.setFifoRunningMode(calOutDyc.getInt("fifo"));
        param.setFifoPeriodRunningMode(calOutDyc.getInt("fifo_period"));

        param.setWriteRpt(calOutDyc.getBoolean("cbxwriterpt"));
        param.setWriteErrRpt(calOutDyc.getBoolean("cbxwriteerrrpt"));
        // A null query scheme id is stored as 0L rather than null.
        param.setQuerySchemeId(querySchemeId == null ? Long.valueOf(0L) : querySchemeId);
        param.setMatrix(isMatrix);

        // 出库终结日期，只在启用时带入
        boolean costatenddateenable = calOutDyc.getBoolean("costatenddateenable");
        param.setCostatenddateenable(costatenddateenable);
        if (costatenddateenable) {
            param.setCostatenddate(calOutDyc.getDate("costatenddate"));
        }
        param.setDesigoutweightedavgat(calOutDyc.getBoolean("desigoutweightedavgat"));
        param.setCoverdesigoutcost(calOutDyc.getBoolean("coverdesigoutcost"));
        // Options a calculation form may leave out: absent means off.
        if (calOutDyc.containsProperty("voucherdutweightedavgat")) {
            param.setVoucherdutweightedavgat(calOutDyc.getBoolean("voucherdutweightedavgat"));
        }
        if (calOutDyc.containsProperty("expdiffbal")) {
            String expdiffbal = calOutDyc.getString("expdiffbal");
            // A present but null value is stored as an empty string.
            param.setExpdiffbal(expdiffbal == null ? "" : expdiffbal);
        }
        param.setBillNoFilterStr(getBillNoFilterStr(calOutDyc.getString("billnofilterjson_tag")));
        param.setCheckItems(getCheckItems(calOutDyc.getDynamicObjectCollection("checkentry")));

        if (isDistributed) {
            // Concurrency is taken only for distributed runs and only when positive; 0 or a
            // negative value leaves the setter uncalled.
            int concurrency = calOutDyc.getInt("concurrency");
            if (concurrency > 0) {
                param.setConcurrency(concurrency);
            }
        }

        // Rows without a cost account are skipped; every other row makes its own addEntry or
        // addEntryNoHandle call, even when several rows name the same account.
        for (DynamicObject entry : calOutDyc.getDynamicObjectCollection("entry")) {
            DynamicObject costAccount = entry.getDynamicObject("costaccount");
            if (costAccount == null) {
                continue;
            }
            Long costAccountId = costAccount.getLong("id");
            DynamicObject calRange = entry.getDynamicObject("calrange");
            Long calRangeId = calRange == null ? null : calRange.getLong("id");
            // Null here stands for all materials. The call may also overwrite the start and end
            // material numbers on param, so with several ranged rows the numbers of the last one
            // remain.
            Set<Object> materialIds = getMaterialIds(entry, param);
            if (isDistributed) {
                param.addEntryNoHandle(costAccountId, calRangeId, materialIds);
            } else {
                param.addEntry(costAccountId, calRangeId, materialIds);
            }
        }
        return param;
    }

    /**
     * 把界面保存的单据筛选条件（FilterCondition 的 JSON）转为过滤表达式；没有条件时为 null。
     */
    private static String getBillNoFilterStr(String filterJson) {
        // Empty JSON, or a condition with no filter rows, means no bill filter and is returned as
        // null, never as an empty string.
        if (StringUtils.isEmpty(filterJson)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        if (condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(BILL_FILTER_ENTITY), condition);
        // Fields in the condition are resolved against the cal_costrecord_subentity metadata, and
        // only the first script built is used.
        String script = builder.buildFilterScript()[0];
        return StringUtils.isEmpty(script) ? null : script;
    }

    /**
     * 勾选的检查项，按检查时点（D 核算前、E 核算后）分组：检查项id → 检查项编码。
     */
    private static Map<String, Map<Long, String>> getCheckItems(DynamicObjectCollection checkEntry) {
        // Always returns a map, empty when checkEntry is null or nothing qualifies.
        Map<String, Map<Long, String>> checkItems = new HashMap<>(4);
        if (checkEntry == null) {
            return checkItems;
        }
        for (DynamicObject row : checkEntry) {
            DynamicObject checkItem = row.getDynamicObject("checkitem");
            // Rows that are not ticked, or have no check item, are left out, as are items with an
            // empty check type below.
            if (checkItem == null || !row.getBoolean("ischeck")) {
                continue;
            }
            String checkType = checkItem.getString("checktype");
            if (StringUtils.isEmpty(checkType)) {
                continue;
            }
            // The outer key is the item's checktype value; if the same item id appears twice, the
            // later number replaces the earlier one.
            checkItems.computeIfAbsent(checkType, k -> new HashMap<>(16))
                    .put(checkItem.getLong("id"), checkItem.getString("number"));
        }
        return checkItems;
    }

    /**
     * 一行的物料范围：
     * <ul>
     * <li>选了多个起始物料时就是这些物料；</li>
     * <li>起始物料（一个）到结束物料之间按物料编码取，只有其中一端时另一端不限；</li>
     * <li>选了物料分组时取该分组及其下级分组的物料；</li>
     * <li>都没选时为 null，表示全部物料。</li>
     * </ul>
     */
    private static Set<Object> getMaterialIds(DynamicObject entry, CalCulateOutParams param) {
        DynamicObjectCollection materialFrom = entry.getDynamicObjectCollection("materialfrom");
        DynamicObject materialTo = entry.getDynamicObject("materialto");
        DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
        // fromSize picks the branch: more than one start material is an explicit list, while
        // exactly one is the start of a number range.
        int fromSize = materialFrom == null ? 0 : materialFrom.size();

        // With several start materials, the end material and the group are ignored; picking A, B
        // and C gives exactly their three ids.
        if (fromSize > 1) {
            Set<Object> materialIds = new HashSet<>(fromSize * 2);
            for (DynamicObject item : materialFrom) {
                DynamicObject material = item.getDynamicObject("fbasedataid");
                if (material != null) {
                    materialIds.add(material.getLong("id"));
                }
            }
            return materialIds;
        }

        // Only zero or one start material reaches here; a missing end leaves the range open on
        // that side.
        DynamicObject from = fromSize == 1 ? materialFrom.get(0).getDynamicObject("fbasedataid") : null;
        if (from != null || materialTo != null) {
            Long fromId = from == null ? null : from.getLong("id");
            Long toId = materialTo == null ? null : materialTo.getLong("id");
            return getMaterialIdsByNumberRange(fromId, toId, param);
        }

        // The group is used only when neither a start nor an end material is chosen.
        if (materialGroup != null) {
            return getMaterialIdsByGroup(materialGroup.getLong("id"));
        }
        return null;
    }

    /**
     * 编码在起止物料编码之间（含两端）的物料。
     */
    private static Set<Object> getMaterialIdsByNumberRange(Long fromId, Long toId, CalCulateOutParams param) {
        // Both ends are looked up in one query to get their numbers, because the range is compared
        // by material number, not by id.
        Set<Long> ids = new HashSet<>(4);
        if (fromId != null) {
            ids.add(fromId);
        }
        if (toId != null) {
            ids.add(toId);
        }
        Map<Long, String> numberMap = new HashMap<>(4);
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,number",
                new QFilter("id", "in", ids).toArray())) {
            numberMap.put(material.getLong("id"), material.getString("number"));
        }
        String startNumber = fromId == null ? null : numberMap.get(fromId);
        String endNumber = toId == null ? null : numberMap.get(toId);
        // Each number is stored as an empty string when that end is absent or not found.
        param.setStartMatNumber(startNumber == null ? "" : startNumber);
        param.setEndMatNumber(endNumber == null ? "" : endNumber);

        QFilter filter = null;
        // Start M001 and end M100 give number >= M001 and number <= M100; with only an end, just
        // the <= part is used.
        if (startNumber != null) {
            filter = new QFilter("number", ">=", startNumber);
        }
        if (endNumber != null) {
            QFilter endFilter = new QFilter("number", "<=", endNumber);
            filter = filter == null ? endFilter : filter.and(endFilter);
        }
        Set<Object> materialIds = new HashSet<>(128);
        // When neither id resolves to a number, an empty set is returned rather than null, so the
        // row does not fall back to all materials.
        if (filter == null) {
            return materialIds;
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CalculateParamHelper.class.getName(), "bd_material",
                "id", filter.toArray(), null)) {
            for (Row row : dataSet) {
                materialIds.add(row.getLong("id"));
            }
        }
        return materialIds;
    }

    /**
     * 物料分组及其全部下级分组中的物料。
     */
    private static Set<Object> getMaterialIdsByGroup(Long groupId) {
        // groupIds collects the group and all its descendants, while parents holds the level
        // currently being expanded.
        Set<Long> groupIds = new HashSet<>(16);
        groupIds.add(groupId);
        Set<Long> parents = new HashSet<>(groupIds);
        // 逐级向下取下级分组
        while (!parents.isEmpty()) {
            Set<Long> children = new HashSet<>(16);
            for (DynamicObject group : QueryServiceHelper.query("bd_materialgroup", "id",
                    new QFilter("parent", "in", parents).toArray())) {
                Long childId = group.getLong("id");
                // Only ids not seen before go on to the next level, so a cycle in parent links
                // cannot loop forever.
                if (groupIds.add(childId)) {
                    children.add(childId);
                }
            }
            // The loop ends when a level finds no new groups; each level costs one query.
            parents = children;
        }
        Set<Object> materialIds = new HashSet<>(128);
        // Materials of all collected groups are read in one query, and rows with a null material
        // are dropped.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(CalculateParamHelper.class.getName(),
                "bd_materialgroupdetail", "material", new QFilter("group", "in", groupIds).toArray(), null)) {
            for (Row row : dataSet) {
                Long materialId = row.getLong("material");
                if (materialId != null) {
                    materialIds.add(materialId);
                }
            }
        }
        return materialIds;
    }
}
