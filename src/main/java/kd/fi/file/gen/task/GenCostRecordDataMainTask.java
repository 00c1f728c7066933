/*
 * The main task of the partitioned generation scheme splits the materials of one cost account and
 * date range into parameter maps for subtasks. It first counts audited cost-record and
 * cost-adjustment entry rows per material. It then loads material groups from cal_sortresult and
 * merges groups that share a material. Finally it packs materials into partitions capped by a
 * material count and a row count, keeping each merged group within one partition. Each returned
 * map carries its material ids plus the dates, cost account, period and batch number shared by all
 * subtasks.
 */
package kd.fi.file.gen.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;

/**
 * 文件数据生成主任务，负责任务分区<br/>
 *
 */
public class GenCostRecordDataMainTask implements IPartitionTaskExecutor {
    private final static Log logger = LogFactory.getLog(GenCostRecordDataMainTask.class);

    /**
     * 任务分区<br/>
     * 1、检索符合条件的材料、行数(根据材料汇总分录、行数)<br/>
     * 2、查询材料树，将同一分组的材料放到同一分区内<br/>
     * 3、根据设置的材料数、行数，确定任务分区<br/>
     */
    @Override
    public List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> options,
                                                               Map<String, Object> taskParams) throws Exception {
        // 参数
        Long endDateMilScd = (Long) taskParams.get("enddate");
        Long startDateMilScd = (Long) taskParams.get("startdate");
        Date startDate = new Date(startDateMilScd); // 开始日期
        Date endDate = new Date(endDateMilScd); // 结束日期
        Long costAccountId = (Long)taskParams.get("costaccountid"); // 核算业务单元
        Long periodId = Long.valueOf(taskParams.get("periodid").toString()); // 期间
        int batchmatsize = (Integer)taskParams.get("batchmatsize"); // 每批材料数
        int rowsize = (Integer)taskParams.get("rowsize"); // 每批行数

        // 1、检索符合条件的材料、行数(根据材料汇总分录、行数)
        Map<Object, Integer> materialRowMap = getMaterialRowCountMap(costAccountId, startDate, endDate);
        // 2、查询材料树，将同一分组的材料放到同一分区内
        Map<Object, Set<Object>> gMaterialIdMapSet = getGroupMaterialsMap(costAccountId, periodId);
        // 3、根据设置的材料数、行数，确定任务分区
        List<Map<String, Object>> partitions = getPartitionMaterialList(batchmatsize, rowsize, materialRowMap, gMaterialIdMapSet, taskParams);
        return partitions;
    }

    /**
     * 根据核算业务单元和日期范围，查询核算成本记录、成本调整单的材料分录，汇总行数<br/>
     * 1、核算成本记录，查询条件：核算业务单元、单据状态是审核、记账日期在开始、结束日期之间<br/>
     * 2、成本调整单，查询条件：核算业务单元、单据状态是审核、记账日期在开始、结束日期之间<br/>
     * 3、以物料id为key、以行数为value进行保存<br/>
     *
     * @param costAccountId 核算业务单元
     * @param startDate     开始日期
     * @param endDate       结束日期
     * @return Map<Object, Integer> 物料与对应行数map
     */
    private Map<Object, Integer> getMaterialRowCountMap(Long costAccountId, Date startDate, Date endDate) {
        // 查询条件：核算业务单元、单据状态=C审核、记账日期在开始、结束日期之间
        QFilter billFilter = new QFilter("costaccount", "=", costAccountId);
        billFilter.and("billstatus", "=", "C");
        billFilter.and("bookdate", ">=", startDate);
        if (endDate != null) {
            billFilter.and("bookdate", "<=", endDate);
        }
        // The same conditions on costaccount, billstatus and bookdate apply to both source
        // entities.
        QFilter costRecordFilter = billFilter;
        QFilter costAdjustFilter = billFilter;
        Map<Object, Integer> materialRowMap = new HashMap<>(16);
        // Both queries select the same two columns so the union lines up; a material found in both
        // sources gets the sum of its rows from each.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity",
                "costaccount,entry.material as material", costRecordFilter.toArray(), null)
                .union(QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjust_subentity",
                        "costaccount,entryentity.material as material", costAdjustFilter.toArray(), null))) {
            // Counts entry rows per material; for example, three cost-record rows and one
            // adjustment row for a material give 4.
            DataSet ds = dataSet.groupBy(new String[]{"material"}).count("count").finish();
            for (Row row : ds) {
                Object materialId = row.get("material");
                int count = row.getInteger("count");
                materialRowMap.put(materialId, count);
            }
        }
        return materialRowMap;
    }

    /**
     * 获取同核算业务单元下同一个计算对象中的材料集合<br/>
     * 1、查询同核算业务单元下已生成的材料树数据，求出同一个计算对象中的所有材料<br/>
     *
     * @param costAccountId 核算业务单元
     * @param periodId      期间
     * @return Map<Object, Set < Object>> <key:material,value:同一个计算对象中的所有材料>
     */
    private Map<Object, Set<Object>> getGroupMaterialsMap(Long costAccountId, Long periodId) {
        // 材料树 查询条件：分组号>0、核算业务单元
        QFilter sortResultFilter = new QFilter("groupno", ">", 0);
        sortResultFilter.and("costaccount", "=", costAccountId);

        Map<Long, Set<Object>> groupMaterialSet = new HashMap<>(16);
        // Grouping on groupno and material removes duplicate pairs, so the count that follows is
        // of distinct materials.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_sortresult", "groupno,material",
                sortResultFilter.toArray(), null).groupBy(new String[]{"groupno", "material"}).finish()) {
            // Keeps only groups with more than one distinct material and joins back to list their
            // members; a single-material group needs nothing kept together.
            DataSet dataSet1 = dataSet.copy().groupBy(new String[]{"groupno"}).count("material").finish().where("material > 1")
                    .join(dataSet, JoinType.INNER).on("groupno", "groupno")
                    .select(new String[]{"groupno"}, new String[]{"material"}).finish();
            for (Row row : dataSet1) {
                Long groupno = row.getLong("groupno");
                Object materialId = row.get("material");
                Set<Object> materialSet = groupMaterialSet.computeIfAbsent(groupno, k -> new HashSet<>(16));
                materialSet.add(materialId);
            }
        }

        //合并含有相同材料的分组
        for (Map.Entry<Long, Set<Object>> srcEntry : groupMaterialSet.entrySet()) {
            // When two groups share a material, both entries are set to one new union set; for
            // example, {A,B} and {B,C} both become {A,B,C}, and later passes compare against the
            // grown sets. setValue replaces values only, leaving the keys being iterated
            // unchanged.
            for (Map.Entry<Long, Set<Object>> destEntry : groupMaterialSet.entrySet()) {
                if (srcEntry.getKey().equals(destEntry.getKey())) {
                    continue;
                }
                Set<Object> srcValues = new HashSet<>(srcEntry.getValue());
                srcValues.retainAll(destEntry.getValue());
                if (!srcValues.isEmpty()) {
                    srcValues.addAll(srcEntry.getValue());
                    srcValues.addAll(destEntry.getValue());
                    srcEntry.setValue(srcValues);
                    destEntry.setValue(srcValues);
                }
            }
        }

        Map<Object, Set<Object>> gMaterialIdMapSet = new HashMap<>(16);
        for (Set<Object> materialIds : groupMaterialSet.values()) {
            // Each material then points to its group's set; a material found in several sets keeps
            // the set visited last.
            if (materialIds.size() <= 1) {
                continue;
            }
            for (Object materialId : materialIds) {
                gMaterialIdMapSet.put(materialId, materialIds);
            }
        }
        return gMaterialIdMapSet;
    }

    /**
     * 查询符合条件的材料作为拆分任务分区
     *
     * @param batchmatsize 预设材料分批批量
     * @param rowSize 预设行数分批批量
     * @param materialRowMap 材料-行数map
     * @param gMaterialIdMapSet 材料-同分组材料map
     * @param taskParams 父任务参数
     */
    private List<Map<String, Object>> getPartitionMaterialList(int batchmatsize, int rowSize, Map<Object, Integer> materialRowMap, Map<Object, Set<Object>> gMaterialIdMapSet, Map<String, Object> taskParams) {
        Long endDateMilScd = (Long) taskParams.get("enddate");
        Long startDateMilScd = (Long) taskParams.get("startdate");
        Date startDate = new Date(startDateMilScd); // 开始日期
        Date endDate = new Date(endDateMilScd); // 结束日期
        Long costAccountId = (Long) taskParams.get("costaccountid"); // 核算业务单元
        Long periodId = Long.valueOf(taskParams.get("periodid").toString()); // 期间
        Integer period = Integer.valueOf(taskParams.get("period").toString()); // 期间
        String inFilePath = (String) taskParams.get("infilepath"); //本地路径
        String calnumber = (String) taskParams.get("calnumber"); //计算批次
        Set<Object> hasGroupMaterials = new HashSet<>(16);
        List<Map<String, Object>> partitions = new ArrayList<>();
        Set<Object> materialIds = null;
        int sumCount = 0;
        for (Map.Entry<Object, Integer> materialRowCount : materialRowMap.entrySet()) {
            Object materialId = materialRowCount.getKey();
            // A material already placed along with its group is skipped when the loop reaches it.
            if (hasGroupMaterials.contains(materialId))
                continue;
            Set<Object> gMaterialIds = gMaterialIdMapSet.get(materialId);
            int curMatSize = 1;
            int curRowCount = materialRowCount.getValue();
            // A grouped material counts as its whole group: the size of the set and the summed
            // rows of its members, where members absent from materialRowMap add 0.
            if (gMaterialIds != null) {
                curMatSize = gMaterialIds.size();
                curRowCount = 0;
                for (Object gMaterialId : gMaterialIds) {
                    Integer count = materialRowMap.get(gMaterialId);
                    count = count == null ? 0 : count;
                    curRowCount += count;
                }
                hasGroupMaterials.addAll(gMaterialIds);
            }
            // A new partition opens for the first material and whenever adding the current unit
            // would exceed either limit. With batchmatsize 3 and rowsize 100: A (40 rows) opens a
            // partition; group {B,C} (50 rows) fits at 3 materials and 90 rows; D (20 rows) would
            // make 4 materials, so it opens a second. An oversized unit still goes whole into its
            // own partition, and HashMap iteration order decides which units share one.
            if (materialIds == null || (materialIds.size() + curMatSize) > batchmatsize || (curRowCount + sumCount) > rowSize) {
                logger.info("-----写文件分批：共" + (materialIds == null ? 0 : materialIds.size()) + "个物料，共" + sumCount + "行数据");
                materialIds = new HashSet<Object>(batchmatsize);
                Map<String, Object> params = new HashMap<String, Object>(1);
                // The set is stored before it is filled; the materials added afterwards still
                // appear in this partition because the map holds this same set.
                params.put("materialids", materialIds);
                params.put("costaccountid", costAccountId);
                params.put("startdate", startDate);
                params.put("enddate", endDate);
                params.put("periodid", periodId);
                params.put("period", period);
                params.put("infilepath", inFilePath);
                params.put("calnumber", calnumber);
                partitions.add(params);
                sumCount = 0;
            }
            if (gMaterialIds == null) {
                materialIds.add(materialId);
            } else {
                materialIds.addAll(gMaterialIds);
            }
            sumCount += curRowCount;
        }
        // The list is empty when no material has rows in the date range.
        return partitions;
    }
}
