/*
 * Groups the current period's balance rows into equation sets. Each returned key names one set,
 * and its list holds the distinct strings built from dimension values plus cost element that
 * belong to it. buildDynamicEquationDims first loads group records, either from a business service
 * or from cal_account_grouprecord. It then turns each group's cost record entries into accounting
 * dimension value strings and links groups that share any dimension value, so that linked groups
 * form one component. A balance row whose dimension string falls in a component is keyed by that
 * component, and any other row keeps a key built from the equation set dimensions. The group side
 * and the balance side must build dimension strings the same way, or no row will match.
 */
package kd.fi.calx.algox.diff.helper;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.AcctGroupModelHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

/**
 * 使用动态方程维度构建器
 */
public class DynamicEquationDimsBuilder implements Serializable {

    private static final long serialVersionUID = 1L;
    private static Log logger = LogFactory.getLog(DynamicEquationDimsBuilder.class);
    /**
     * Separator that joins dimension values, cost element and sub element in every key and value
     * string built here.
     */
    private static final String SPLIT_TAG = "@";

    /**
     * 构建使用动态方程维度
     *
     * @param param 参数
     * @return key-方程集合key， value-与key关联的核算维度值及成本项目组合
     */
    public Map<String, List<String>> buildDynamicEquationDims(EquationDimsParam param) {
        Map<String, List<String>> result = new HashMap<>();
        // The merged list is later split on commas, both to read cost record entries and to select
        // balance rows, so it has to stay a comma-separated list of field names.
        String diffallocDims = DiffAllocHelper.mergDiffAllocDims(param.getAllocDims(), param.getEquationSetDims());
        DataSet groupDS = this.getGroupDataSet(param);
        // <groupId, Set<current dimValues>>
        Map<String, Set<String>> groupId2DimValues = calcGroupDimValues(groupDS, diffallocDims, param);
        // 维度值-首个出现的groupId
        Map<String, String> dimValue2FirstGroupId = new HashMap<>(100);
        // Groups that share a dimension value are passed to union, and the components read back
        // further down are the sets of group ids that ended up linked.
        UnionFind<String> uf = new UnionFind<>();
        for (Map.Entry<String, Set<String>> entry : groupId2DimValues.entrySet()) {
            String groupId = entry.getKey();
            for (String dimValue : entry.getValue()) {
                // Example: group A holds {x,y} and group B holds {y,z}. Whichever of the two is
                // iterated first records y. The other is then united with it, and their component
                // later collects {x,y,z}.
                if (dimValue2FirstGroupId.containsKey(dimValue)) {
                    // 已包含的groupId和当前groupId合并
                    uf.union(groupId, dimValue2FirstGroupId.get(dimValue));
                    continue;
                }
                dimValue2FirstGroupId.put(dimValue, groupId);
            }
        }
        Map<String, Set<String>> componentDimValues = new HashMap<>(100);
        // dimValuekey-componentKey
        Map<String, String> dimValue2ComponentKey = new HashMap<>(100);
        // When no group resolved any dimension value, this block is skipped, and every balance row
        // falls back to the equation-set key.
        if (!groupId2DimValues.isEmpty()) {
            // groupId连通分量
            Map<String, Set<String>> components = uf.getComponents();
            for (Map.Entry<String, Set<String>> comp : components.entrySet()) {
                Set<String> allDimValues = new HashSet<>();
                for (String groupId : comp.getValue()) {
                    // getOrDefault lets a group id with no entry in groupId2DimValues add nothing
                    // instead of failing.
                    allDimValues.addAll(groupId2DimValues.getOrDefault(groupId, Collections.emptySet()));
                }
                componentDimValues.put(comp.getKey(), allDimValues);
            }
            // 连通分量，维度值
            for (Map.Entry<String, Set<String>> comp : componentDimValues.entrySet()) {
                for (String dimValue : comp.getValue()) {
                    dimValue2ComponentKey.put(dimValue, comp.getKey());
                }
            }
        }
        // 核算维度成本项目
        String selectFields = diffallocDims + ",costelement as elementid,costsubelement as subelementid";
        DataSet balanceData = queryBalanceData(param, selectFields);
        String[] dimFields = diffallocDims.split(",");
        for (Row row : balanceData) {
            // 核算维度值key
            StringBuilder allocDimValue = new StringBuilder();
            for (String field : dimFields) {
                if (allocDimValue.length() > 0) {
                    allocDimValue.append(SPLIT_TAG);
                }
                Object val = row.get(field);
                allocDimValue.append(val != null ? val.toString() : "0");
            }
            // 核算维度值key
            String allocDimValueStr = allocDimValue.toString();

            String elementId = row.getString("elementid");
            String subElementId = row.getString("subelementid");
            // 核算维度值和称
            StringBuilder value = new StringBuilder();
            for (String field : dimFields) {
                value.append(row.getString(field)).append(SPLIT_TAG);
            }
            value.append(elementId).append(SPLIT_TAG).append(subElementId);
            String valueStr = value.toString();

            // 核算维度值key对应的组件方程集合key
            String componentKey = dimValue2ComponentKey.get(allocDimValueStr);
            String key;
            // Rows in one component share a key per element pair. Component key K with element 10
            // and sub element 20 gives "K@10@20".
            if (componentKey != null) {
                key = componentKey + SPLIT_TAG + elementId + SPLIT_TAG + subElementId;
            } else {
                // 成组业务数据中未查询到，则保持方程维度和原来一致
                StringBuilder keyBuilder = new StringBuilder();
                // The fallback key uses only the equation set dimensions, so rows that differ only
                // in other allocation dimensions land in the same list.
                for (String dimStr : param.getEquationSetDims().split(",")) {
                    keyBuilder.append(row.getString(dimStr)).append(SPLIT_TAG);
                }
                keyBuilder.append(elementId).append(SPLIT_TAG).append(subElementId);
                key = keyBuilder.toString();
            }
            // Each list keeps values in first-seen order and skips duplicates. The contains check
            // is a linear scan of the list.
            List<String> valueList = result.computeIfAbsent(key, k -> new ArrayList<>(16));
            if (!valueList.contains(valueStr)) {
                valueList.add(valueStr);
            }
        }
        return result;
    }

    /**
     * 成组记录数据
     *
     * @param param 参数
     * @return groupid,costrecordentryid等字段
     */
    private DataSet getGroupDataSet(EquationDimsParam param) {
        // Business group mode reads group records through CalGroupRecordService, which hands back
        // a cache id for a dataset. Otherwise the manually entered group records are queried
        // directly.
        if (AcctGroupModelHelper.isBizGroupModel()) {
            try {
                Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(100);
                if (Objects.isNull(param.getMatIdSet()) || param.getMatIdSet().isEmpty()) {
                    costAccount2MaterialidMap.put(param.getCostAccountId(), null);
                } else {
                    costAccount2MaterialidMap.put(param.getCostAccountId(), param.getMatIdSet());
                }

                // 业务数据成组模式
                String selectFields = "period,groupid,costrecordentryid";
                String cacheId = (String) DispatchServiceHelper.invokeBizService(
                        "fi",
                        "cal",
                        "CalGroupRecordService",
                        "getGroupRecordDS",
                        new Object[]{costAccount2MaterialidMap, selectFields});
                // The service signals failure by returning text that starts with the exception
                // class name instead of a cache id. That text is rethrown as a KDBizException.
                if (cacheId.startsWith(Exception.class.getName())) {
                    // 成组记录获取异常
                    throw new KDBizException(cacheId);
                }
                DataSet ds = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("DynamicEquationDimsBuilder_getGroupDataSet"), true);
                // The request sent to the service carries only the account and its materials, so
                // the rows are limited to the requested period id here.
                ds = ds.filter("period =" + param.getPeriodId());
                return ds.select(selectFields);
            } catch (KDBizException e) {
                logger.error("DynamicEquationDimsBuilder.getGroupDataSet 成组关系获取失败", e);
                throw e;
            }
        }

        // 手工输入成组模式
        QFilter idFilter = new QFilter("entryentity.period", "=", param.getPeriodId());
        idFilter.and("entryentity.costaccount.id", "=", param.getCostAccountId());
        if (param.getMatIdSet() != null && !param.getMatIdSet().isEmpty()) {
            idFilter.and("entryentity.material.id", "in", param.getMatIdSet());
        }
        DataSet idDS = QueryServiceHelper.queryDataSet("DynamicEquationDimsBuilder_queryGroupIds", "cal_account_grouprecord", "id", idFilter.toArray(), null);
        Set<Long> groupIds = new HashSet<>(16);
        for (Row row : idDS) {
            groupIds.add(row.getLong("id"));
        }
        // With no headers, the method still returns a dataset using the groupid and
        // costrecordentryid aliases, rather than running an in filter over an empty set.
        if (groupIds.isEmpty()) {
            return QueryServiceHelper.queryDataSet("DynamicEquationDimsBuilder_empty", "cal_account_grouprecord", "id as groupid,entryentity.costrecordentryid as costrecordentryid",
                    new QFilter[]{new QFilter("id", "=", 0L)}, null);
        }
        QFilter groupFilter = new QFilter("id", "in", groupIds);
        String selectFields = "id as groupid,entryentity.costrecordentryid as costrecordentryid";
        return QueryServiceHelper.queryDataSet("DynamicEquationDimsBuilder", "cal_account_grouprecord", selectFields, groupFilter.toArray(), null);
    }


    /**
     * 计算成组的核算维度值集合
     *
     * @param groupDS groupid,costrecordentryid
     * @return key-groupid, Set-costentryid对应核算维度
     */
    private Map<String, Set<String>> calcGroupDimValues(DataSet groupDS, String allocDims, EquationDimsParam param) {
        // Resolves each group's entries into dimension strings. It collects entry ids per group,
        // loads the matching cal_costrecord entries of this cost account booked within the start
        // and end dates (both inclusive) in batches, and then merges each group's strings into a
        // set.
        Map<String, Set<String>> groupId2DimValues = new HashMap<>(100);
        Set<Long> entryIds = new HashSet<>(100);
        // groupId - entryIds
        Map<String, List<Long>> groupId2EntryIds = new HashMap<>(100);
        // Only the groupid and costrecordentryid columns are read, so the column layout of either
        // group mode works here.
        for (Row row : groupDS.copy()) {
            String groupId = row.getString("groupid");
            Long entryId = row.getLong("costrecordentryid");
            entryIds.add(entryId);
            groupId2EntryIds.computeIfAbsent(groupId, k -> new ArrayList<>()).add(entryId);
        }
        // No entries means there are no groups, so the cost record query is skipped and an empty
        // map is returned.
        if (entryIds.isEmpty()) {
            return groupId2DimValues;
        }
        String entityName = "cal_costrecord";
        // The rows are later read back by the plain dimension names from allocDims.
        String dySelectFields = ExFieldHelper.getSelectFieldsStr(entityName, allocDims, "");
        QFilter filter = new QFilter("costaccount", "=", param.getCostAccountId());
        filter.and("bookdate", ">=", param.getStartDate());
        filter.and("bookdate", "<=", param.getEndDate());
        // 分批查询
        int batchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_IN_SPRITSIZE);
        Map<Long, String> entryId2DimValue = new HashMap<>(100);
        String[] dimFields = allocDims.split(",");
        for (List<Long> batchIds : Lists.partition(new ArrayList<>(entryIds), batchSize)) {
            // Each batch works on a copy of the base filter, so the in condition of one batch is
            // not carried into the next.
            QFilter batchFilter = filter.copy();
            batchFilter.and("entry.id", "in", new ArrayList(batchIds));
            String selectFields = "entry.id as entryid," + dySelectFields;
            DataSet costRecordDS = QueryServiceHelper.queryDataSet("DynamicEquationDimsBuilder_calcDimValues", entityName, selectFields, batchFilter.toArray(), null);
            for (Row row : costRecordDS) {
                Long entryId = row.getLong("entryid");
                // Same format as the balance row key in buildDynamicEquationDims: values joined by
                // @, with null written as "0". Keep the two in step, or no balance row will match
                // a component.
                StringBuilder dimValue = new StringBuilder();
                for (String dim : dimFields) {
                    if (dimValue.length() > 0) {
                        dimValue.append(SPLIT_TAG);
                    }
                    Object val = row.get(dim);
                    dimValue.append(val != null ? val.toString() : "0");
                }
                entryId2DimValue.put(entryId, dimValue.toString());
            }
        }
        // 按组合并核算维度
        for (Map.Entry<String, List<Long>> entry : groupId2EntryIds.entrySet()) {
            Set<String> dimValues = new HashSet<>();
            for (Long entryId : entry.getValue()) {
                // 核算维度值 = dim1@dim2...
                String dimValue = entryId2DimValue.get(entryId);
                // Entries that the date-bounded query did not return have no dimension string;
                // they are logged and left out.
                if (dimValue != null) {
                    dimValues.add(dimValue);
                } else {
                    logger.warn("DynamicEquationDimsBuilder.calcGroupDimValues costrecordentryid=" + entryId);
                }
            }
            // Groups with no resolved entry are left out of the map, so they never take part in
            // the union step.
            if (!dimValues.isEmpty()) {
                groupId2DimValues.put(entry.getKey(), dimValues);
            }
        }
        return groupId2DimValues;
    }

    /**
     * 查询本期期初数据
     *
     * @param param 查询参数
     * @return 实际余额
     */
    private DataSet queryBalanceData(EquationDimsParam param, String selectFields){
        // Current period rows are matched on the int period number, while earlier rows are found
        // through the period id. Both reads keep only account type D and, when given, the listed
        // materials.
        QFilter filter = new QFilter("period", "=", param.getPeriod());
        filter.and("costaccount.id", "=", param.getCostAccountId());
        filter.and("accounttype", "=", "D");
        if (param.getMatIdSet() != null && !param.getMatIdSet().isEmpty()) {
            filter.and("material.id", "in", param.getMatIdSet());
        }
        DataSet data;
        // With balance compression on, the same filter goes to CalBalUncompressService, and its
        // cache id is turned into a dataset narrowed to the selected fields. Otherwise cal_bal is
        // queried directly.
        Boolean balCompress = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
        if (Boolean.TRUE.equals(balCompress)) {
            String cacheId = (String) DispatchServiceHelper.invokeBizService(
                    "fi",
                    "cal",
                    "CalBalUncompressService",
                    "getBalancDataSetDetail",
                    new Object[]{false, false, null, Collections.singletonList(filter)});
            data = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("queryBalanceData"), true);
            data = data.select(selectFields);
        } else {
            data = QueryServiceHelper.queryDataSet("DynamicEquationDimsBuilder", "cal_bal", selectFields, filter.toArray(), null);
        }
        Set<DataSet> balDatas = new HashSet<>(16);
        // 期初余额期数
        List<Integer> historyPeriodNumbers = PeriodHelper.getHistoryPeriodNumbers(param.getCostAccountId(), param.getPeriodId(), "<");

        // Earlier periods are read in batches of period_batch_size. With a current period of 5, a
        // row with period 3 and endperiod 7 passes the endperiod test, while one with endperiod 5
        // does not.
        for (List<Integer> periods : Lists.partition(historyPeriodNumbers, CalDbParamServiceHelper.getInteger("period_batch_size"))) {
            QFilter tempFilter = new QFilter("period", "in", periods);
            tempFilter.and("endperiod", ">", param.getPeriod());
            tempFilter.and("costaccount.id", "=", param.getCostAccountId());
            tempFilter.and("accounttype", "=", "D");
            if (param.getMatIdSet() != null && !param.getMatIdSet().isEmpty()) {
                tempFilter.and("material.id", "in", param.getMatIdSet());
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet("DynamicEquationDimsBuilder", "cal_bal", selectFields, tempFilter.toArray(), null);
            balDatas.add(dataSet);
        }

        // An empty history list leaves balDatas empty, and the union then adds no rows.
        data = data.union(balDatas.toArray(new DataSet[]{}));

        // Grouping on every field with no aggregate removes duplicate rows from the combined
        // current and earlier data.
        data = data.groupBy(data.getRowMeta().getFieldNames()).finish().select(data.getRowMeta().getFieldNames());

        return data;
    }
}
