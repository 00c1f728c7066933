/*
 * Reduces one group of write-off rows into cost update rows shaped by resultMeta. Every row
 * carries source-entry columns, and a row may also carry one child entry. reduce reads the source
 * quantity and cost items from the first row and splits cost to status A children in proportion to
 * quantity. Once the write-off has ended, it settles the rounding remainder on the A child with
 * the largest id, and it gives each status B child the source cost less the A costs of periods not
 * later than its own. buildAndSaveUpdateInfos then turns each per-entry cost map into one output
 * row, pulling out the six fixed cost items, serializing the rest as JSON and adding trace,
 * settlement and original-cost columns. The constructor fixes the output schema and the modulo
 * divisor before any reduce call.
 */
package kd.fi.calx.algox.function;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

public class BuildCostRecordUpdateInfoFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 463091442032589099L;

    /**
     * Schema of the incoming rows; every column lookup in reduce and getValue resolves names
     * through it.
     */
    private RowMeta rowMeta;

    /**
     * Output schema of 38 columns; the array built in buildAndSaveUpdateInfos must follow its
     * field order index for index.
     */
    private RowMeta resultMeta;

    /**
     * Only the keys are read: each key names a per-element cost column, and the key plus
     * "unitcost" names its unit cost column.
     */
    private Map<Long, CostSubElement> elementMap;

    /**
     * Scale for the proportional cost splits; reset from the amtprecision column of the first row
     * in every reduce call.
     */
    private int amtprecision = 2;

    /**
     * Divisor for the mod column; the constructor replaces this default with the database
     * parameter.
     */
    private int avgno = 8;

    /**
     * The modulo divisor is read from the database parameter once, here, so a later change to the
     * parameter does not reach an existing instance.
     */
    public BuildCostRecordUpdateInfoFunction(RowMeta rowMeta, Map<Long, CostSubElement> elementMap) {
        this.rowMeta = rowMeta;
        this.elementMap = elementMap;
        this.resultMeta = buildResultMeta();
        this.avgno = CalDbParamServiceHelper.getInteger(CalDbParamConstant.CALX_MOD_VAL);
    }

    /**
     * Declares the output columns in the exact order buildAndSaveUpdateInfos fills row[0] to
     * row[37]; moving or inserting a field means shifting those indexes as well.
     */
    private RowMeta buildResultMeta() {
        // 配置成本项字段
        Field[] resultFields = new Field[38];
        resultFields[0] = new Field("entryid", DataType.LongType);//核算表的建单分录id
        resultFields[1] = new Field("baseqty", DataType.BigDecimalType);
        resultFields[2] = new Field("actualcost", DataType.BigDecimalType);
        resultFields[3] = new Field("materialcost", DataType.BigDecimalType);
        resultFields[4] = new Field("fee", DataType.BigDecimalType);
        resultFields[5] = new Field("processcost", DataType.BigDecimalType);
        resultFields[6] = new Field("manufacturecost", DataType.BigDecimalType);
        resultFields[7] = new Field("resource", DataType.BigDecimalType);
        // JSON of the per-element costs that remain after the six fixed items are removed.
        resultFields[8] = new Field("elementinfo", DataType.StringType);
        // Bucket value computed per output row as headId.hashCode() % avgno.
        resultFields[9] = new Field("mod", DataType.IntegerType);
        resultFields[10] = new Field("costAccount", DataType.LongType);
        resultFields[11] = new Field("bizdate", DataType.DateType);

        // 配置成本项单位成本字段
        resultFields[12] = new Field("unitactualcost", DataType.BigDecimalType);
        resultFields[13] = new Field("unitmaterialcost", DataType.BigDecimalType);
        resultFields[14] = new Field("unitfee", DataType.BigDecimalType);
        resultFields[15] = new Field("unitprocesscost", DataType.BigDecimalType);
        resultFields[16] = new Field("unitmanufacturecost", DataType.BigDecimalType);
        resultFields[17] = new Field("unitresource", DataType.BigDecimalType);
        // JSON of the per-element unit costs that remain after the six fixed unit costs are
        // removed.
        resultFields[18] = new Field("elementunitinfo", DataType.StringType);
        resultFields[19] = new Field("headid", DataType.LongType);
        resultFields[20] = new Field("billtypenum", DataType.StringType);

        // 规则追溯字段
        resultFields[21] = new Field("designatedcost", DataType.BooleanType);
        resultFields[22] = new Field("calbilltype", DataType.StringType);
        resultFields[23] = new Field("costpricesource", DataType.StringType);
        resultFields[24] = new Field("costpricesourcetype", DataType.StringType);
        resultFields[25] = new Field("enablejoincalute", DataType.BooleanType);
        resultFields[26] = new Field("issplitcreate", DataType.BooleanType);
        resultFields[27] = new Field("intersettleprice", DataType.BigDecimalType);
        resultFields[28] = new Field("localsettleamount", DataType.BigDecimalType);
        // Filled from the fourth and fifth parts of the joined trace string; stays null on rows
        // that have no trace string.
        resultFields[29] = new Field("rptid", DataType.LongType);
        resultFields[30] = new Field("costdomainid", DataType.StringType);

        // 源头分录原始成本字段
        resultFields[31] = new Field("original_actualcost", DataType.BigDecimalType);
        resultFields[32] = new Field("original_materialcost", DataType.BigDecimalType);
        resultFields[33] = new Field("original_fee", DataType.BigDecimalType);
        resultFields[34] = new Field("original_processcost", DataType.BigDecimalType);
        resultFields[35] = new Field("original_manufacturecost", DataType.BigDecimalType);
        resultFields[36] = new Field("original_resource", DataType.BigDecimalType);
        resultFields[37] = new Field("original_elementinfo", DataType.StringType);
        return new RowMeta(resultFields);
    }

    /**
     * Returns the schema that matches the rows reduce emits.
     */
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    /**
     * Builds a cost map per entry id (the source id and each child id) while scanning the group,
     * then adjusts the last A child, then fills the B children, and emits one row per key of
     * elementUpdateMap. Only the first row supplies source costs; later rows add only their child
     * columns and per-entry attributes.
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Entry id to cost item map; its keys decide which rows get emitted.
        Map<Long, Map<String, BigDecimal>> elementUpdateMap = new HashMap<>(16);
        // A child id to write-off period, used to choose which A costs each B child deducts.
        Map<Long, Long> childAPeriodMap = new HashMap<>(16);
        Iterator<RowX> it = iterable.iterator();
        // Source base quantity from the first row and the divisor for every A split, so a zero
        // value makes divide throw ArithmeticException.
        BigDecimal totalQty = null;
        // Overwritten on every row; the later lookups by sourceEntryId and coreEntryId hit the
        // first row's map only if every row in the group carries the same entryid.
        Long coreEntryId = null;
        boolean isFirstRow = true;
        Map<String, BigDecimal> totalElementCost = new HashMap<>(16);
        Map<Long, Long> costAccountAndEntryIdMap = new HashMap<>(16);
        Map<Long, Date> bizDateAndEntryIdMap = new HashMap<>(16);

        BigDecimal currentTotalQty = BigDecimal.ZERO; //已核销数量
        Map<Long, BigDecimal> qtyMap = new HashMap<>(16);

        Map<Long, String> billTypeMap = new HashMap<>(16);
        Map<Long, Map<String, BigDecimal>> unitCostUpdateMap = new HashMap<>(16);
        Map<String, BigDecimal> totalElementUnitCost = new HashMap<>(16);
        Map<Long, Long> childBPeriodMap = new HashMap<>(16);
        Map<Long, Long> entryidAndHeadIdMap = new HashMap<>(16);
        //判断核销是否结束，如果结束最后一个A，单据金额反算，其他的按照前面单据，按照数量进行正比计算
        boolean isWriteoffEnd = true;
        // Largest child id among the A rows; 0 means no A row was seen, which skips the remainder
        // step.
        long lastChildAId = 0L;
        long sourceEntryId = 0L;
        // Running sum per cost item of the rounded A shares, compared with the source total to
        // find the rounding remainder.
        Map<String, BigDecimal> totalElementCostMapA = new HashMap<>(16);

        // 用来记录分录和成本价格来源的map
        Map<Long, String> costpricesourceMap = new HashMap<>(16);

        // 单据类型
        Map<Long, String> costPriceSourceTypeMap = new HashMap<>(16);

        // 是否参与计算
        Map<Long, Boolean> enableJoinCaluteMap = new HashMap<>(16);

        // 内部结算单价,本币结算金额
        Map<String, BigDecimal> entryKeyAmtMap = new HashMap<>(16);

        // 子分录IDs(用于判断是否拆分新增)
        Set<Long> childEIds = new HashSet<>(16);

        // 源头分录原始成本, 数组顺序: 实际、材料、费用、加工、制费、资源
        BigDecimal[] originalEntryCosts = null;
        // 源头分录的原始成本项
        String originalElementInfo = null;

        while (it.hasNext()) {
            RowX row = it.next();

            coreEntryId = row.getLong(rowMeta.getFieldIndex("entryid"));

            // 获取成本价格来源
            String costpricesource = row.getString(rowMeta.getFieldIndex("costpricesource"));
            String calbilltype = row.getString(rowMeta.getFieldIndex("calbilltype"));
            Boolean designatedcost = row.getBoolean(rowMeta.getFieldIndex("designatedcost"));

            // The two-argument lookup returns -1 for a column absent from the input, so rptid
            // falls back to "0" and costdomainid to a blank; the blank, unlike an empty string,
            // keeps a fifth token, because String.split drops trailing empty strings.
            int rptidIndex = rowMeta.getFieldIndex("rptid", false);
            String rptid = rptidIndex == -1 ? "0" : row.getLong(rptidIndex).toString();
            String costdomainid = rowMeta.getFieldIndex("costdomainid", false) == -1 ? " " : row.getString(rowMeta.getFieldIndex("costdomainid"));

            String designatedcoststr = "0";
            if(designatedcost){
                designatedcoststr = "1";
            }


            // Packs five trace values into one underscore-joined string that
            // buildAndSaveUpdateInfos splits again by position; a null part turns into the text
            // "null" through concatenation, which the parser checks for. Only entryid values get a
            // key, so child rows later fall back to the splitbill defaults.
            costpricesourceMap.put(coreEntryId,costpricesource+"_"+calbilltype+"_"+designatedcoststr+"_"+rptid+"_"+costdomainid);

            // 获取单据类型
            String costpricesourcetype = row.getString(rowMeta.getFieldIndex("costpricesourcetype"));

            //获取是否参与计算
            Boolean enablejoincalute = row.getBoolean(rowMeta.getFieldIndex("enablejoincalute"));

            // 给是否单据类型map赋值
            costPriceSourceTypeMap.put(coreEntryId,costpricesourcetype);

            // 给是否参与计算map赋值
            enableJoinCaluteMap.put(coreEntryId,enablejoincalute);

            // Settlement amounts are keyed by entry id plus a suffix; child ids never get these
            // keys, so child rows emit zero.
            entryKeyAmtMap.put(coreEntryId+"-intersettleprice", row.getBigDecimal(rowMeta.getFieldIndex("intersettleprice")));
            entryKeyAmtMap.put(coreEntryId+"-localsettleamount", row.getBigDecimal(rowMeta.getFieldIndex("localsettleamount")));

            sourceEntryId = coreEntryId;
            costAccountAndEntryIdMap.put(coreEntryId, row.getLong(rowMeta.getFieldIndex("costaccount")));
            bizDateAndEntryIdMap.put(coreEntryId, row.getDate(rowMeta.getFieldIndex("bizdate")));

            //构造 entryid、headid关系
            entryidAndHeadIdMap.put(coreEntryId, row.getLong(rowMeta.getFieldIndex("headid")));
            // Source totals, unit costs and original costs come from the first row alone.
            if (isFirstRow) {
                amtprecision = (int) getValue(row, "amtprecision");
                totalQty = (BigDecimal) getValue(row,  "baseqty");
                totalElementCost.put("actualcost",  (BigDecimal) getValue(row,  "actualcost"));
                totalElementCost.put("materialcost",  (BigDecimal) getValue(row,  "materialcost"));
                totalElementCost.put("fee",  (BigDecimal) getValue(row,  "fee"));
                totalElementCost.put("processcost",  (BigDecimal) getValue(row,  "processcost"));
                totalElementCost.put("manufacturecost",  (BigDecimal) getValue(row,  "manufacturecost"));
                totalElementCost.put("resource",  (BigDecimal) getValue(row,  "resource"));
                totalElementUnitCost.put("unitactualcost",  (BigDecimal) getValue(row,  "unitactualcost"));
                totalElementUnitCost.put("unitmaterialcost",  (BigDecimal) getValue(row,  "unitmaterialcost"));
                totalElementUnitCost.put("unitfee",  (BigDecimal) getValue(row,  "unitfee"));
                totalElementUnitCost.put("unitprocesscost",  (BigDecimal) getValue(row,  "unitprocesscost"));
                totalElementUnitCost.put("unitmanufacturecost",  (BigDecimal) getValue(row,  "unitmanufacturecost"));
                totalElementUnitCost.put("unitresource",  (BigDecimal) getValue(row,  "unitresource"));
                // Element columns that are null on the row are left out, so the output JSON holds
                // only elements that had a value.
                for (Long elementId : elementMap.keySet()) {
                    BigDecimal elementCost =  (BigDecimal) getValue(row,  elementId.toString());
                    BigDecimal elementUnitCost =  (BigDecimal) getValue(row,  elementId.toString()+"unitcost");
                    if (elementCost != null) {
                        totalElementCost.put(elementId.toString(), elementCost);
                    }
                    if (elementUnitCost != null) {
                        totalElementUnitCost.put(elementId.toString()+"unitcost", elementUnitCost);
                    }
                }
                qtyMap.put(coreEntryId,totalQty);
                billTypeMap.put(coreEntryId,row.getString(rowMeta.getFieldIndex("billtypenum")));
                // These same map objects, not copies, become the source entry's cost and unit cost
                // maps; buildAndSaveUpdateInfos removes keys from them, which is why it runs only
                // after every split has read totalElementCost.
                elementUpdateMap.put(coreEntryId, totalElementCost);
                unitCostUpdateMap.put(coreEntryId, totalElementUnitCost);

                // 读取源头分录原始成本(若存在则读取)
                int origIdx = rowMeta.getFieldIndex("original_actualcost", false);
                if(origIdx >= 0) {
                    BigDecimal originalActualCost = (BigDecimal) getValue(row,  "original_actualcost");
                    BigDecimal originalMaterialCost = (BigDecimal) getValue(row,  "original_materialcost");
                    BigDecimal originalFee = (BigDecimal) getValue(row,  "original_fee");
                    BigDecimal originalProcessCost = (BigDecimal) getValue(row,  "original_processcost");
                    BigDecimal originalManufactureCost = (BigDecimal) getValue(row,  "original_manufacturecost");
                    BigDecimal originalResource = (BigDecimal) getValue(row,  "original_resource");
                    originalEntryCosts = new BigDecimal[] {originalActualCost, originalMaterialCost,
                            originalFee, originalProcessCost, originalManufactureCost, originalResource};

                    origIdx = rowMeta.getFieldIndex("original_elementinfo", false);
                    if(origIdx >= 0) {
                        originalElementInfo = (String) getValue(row,  "original_elementinfo");
                    }
                }

                isFirstRow = false;
            }
            Long childId = row.getLong(rowMeta.getFieldIndex("childid"));

            // Checked before the child test, so a row without a child can also mark the write-off
            // as not ended; a null period leaves the flag unchanged.
            Long writeoffendperiod = row.getLong(rowMeta.getFieldIndex("writeoffendperiod"));
            if (null != writeoffendperiod && writeoffendperiod == 0) {
                isWriteoffEnd = false;
            }

            // A row with no child contributes only source-entry data.
            if (childId == null) {
                continue;
            }
            childEIds.add(childId);
            costAccountAndEntryIdMap.put(childId, row.getLong(rowMeta.getFieldIndex("costaccount")));
            bizDateAndEntryIdMap.put(childId, row.getDate(rowMeta.getFieldIndex("bizdate")));
            entryidAndHeadIdMap.put(childId, row.getLong(rowMeta.getFieldIndex("childheadid")));

            BigDecimal childQty = (BigDecimal) getValue(row,  "childbaseqty");

            qtyMap.put(childId, childQty);

            String writeOffStatus = (String) getValue(row,  "writeoffstatus");
            Long writeOffPeriod = row.getLong(rowMeta.getFieldIndex("writeoffperiod"));
            // A status A child gets totalCost × childQty ÷ totalQty for each cost item, rounded
            // half up to amtprecision. Example: source actualcost 100 and totalQty 3, with three A
            // children of quantity 1, gives 33.33 for each child, and the running A sum reaches
            // 99.99.
            if ("A".equals(writeOffStatus)) {
                if(childId > lastChildAId){
                    lastChildAId = childId;
                }
                childAPeriodMap.put(childId, writeOffPeriod);
                Map<String, BigDecimal> costMap = new HashMap<>(16);
                currentTotalQty = currentTotalQty.add(childQty);
                for (Map.Entry<String, BigDecimal> entry : totalElementCost.entrySet()) {
                    String elementId = entry.getKey();
                    BigDecimal totalCost = entry.getValue();
                    BigDecimal thisCost = totalCost.multiply(childQty).divide(totalQty, amtprecision, RoundingMode.HALF_UP);

                    costMap.put(elementId, thisCost);

                    if(!totalElementCostMapA.containsKey(elementId)){
                        totalElementCostMapA.put(elementId, thisCost);
                    } else{
                        BigDecimal elementCost = totalElementCostMapA.get(elementId);
                        totalElementCostMapA.put(elementId,elementCost.add(thisCost));
                    }
                }
                // A children get new cost maps, and the unit cost map that follows is a copy,
                // because the emit step removes keys from each map it writes; a shared map would
                // lose its fixed items after the first entry that used it.
                elementUpdateMap.put(childId, costMap);

                // 子分录沿用源头分录的单位成本
                unitCostUpdateMap.put(childId, new HashMap<>(totalElementUnitCost));
            } else if ("B".equals(writeOffStatus)) {
                // B children get no cost yet: their cost depends on every A child, so it is
                // computed after the loop.
                childBPeriodMap.put(childId, writeOffPeriod);
            }
        }

        // When no row reported writeoffendperiod 0 and at least one A child exists, the A child
        // with the largest id absorbs the rounding remainder. Continuing the example: 33.33 + (100
        // − 99.99) = 33.34, so the A shares add up to exactly 100.
        if(isWriteoffEnd && lastChildAId!=0){
            Map<String, BigDecimal> sourceCostMap = elementUpdateMap.get(sourceEntryId);
            Map<String, BigDecimal> lastChildACostMap = elementUpdateMap.get(lastChildAId);
            Map<String, BigDecimal> newCostMapA = new HashMap<>(lastChildACostMap.size());
            for (Map.Entry<String, BigDecimal> entry : lastChildACostMap.entrySet()) {
                String elementId = entry.getKey();
                BigDecimal totalCost = entry.getValue();

                BigDecimal costDiff = (sourceCostMap.get(elementId)).subtract(totalElementCostMapA.get(elementId));
                newCostMapA.put(elementId, totalCost.add(costDiff));
            }
            elementUpdateMap.put(lastChildAId,newCostMapA);
        }

        // Each B child starts from the source total of every cost item and subtracts the cost of
        // each A child whose period is not later than its own, using the A costs after the
        // remainder step. Example: with source 100, an A of period 5 costing 30 and an A of period
        // 7 costing 20, a B of period 6 gets 100 − 30 = 70.
        for (Map.Entry<Long, Long> entryB : childBPeriodMap.entrySet()) {
            Long childIdB = entryB.getKey();
            Long writeOffPeriodB = entryB.getValue();

            Map<String, BigDecimal> totalCostMap = elementUpdateMap.get(coreEntryId);
            Map<String, BigDecimal> costMapB = new HashMap<>(totalCostMap.size());
            for (Map.Entry<String, BigDecimal> entry : totalCostMap.entrySet()) {
                String elementId = entry.getKey();
                BigDecimal totalCost = entry.getValue();
                //核销记录B: 扣减期间不晚于B的核销记录A的成本
                for (Map.Entry<Long, Long> e : childAPeriodMap.entrySet()) {
                    Long childIdA = e.getKey();
                    Long writeOffPeriodA = e.getValue();
                    // Equal periods do not count as later, so an A child in the same period as the
                    // B child is deducted.
                    if(writeOffPeriodA > writeOffPeriodB) {
                        continue;
                    }
                    Map<String, BigDecimal> costMapA = elementUpdateMap.get(childIdA);
                    totalCost = totalCost.subtract(costMapA.get(elementId));
                }
                costMapB.put(elementId, totalCost);
            }
            elementUpdateMap.put(childIdB, costMapB);

            // 子分录沿用源头分录的单位成本
            unitCostUpdateMap.put(childIdB, new HashMap<>(totalElementUnitCost));
        }
        // Runs last because it removes keys from the cost maps it emits.
        buildAndSaveUpdateInfos(qtyMap, unitCostUpdateMap, elementUpdateMap, collector, costAccountAndEntryIdMap, bizDateAndEntryIdMap,
                entryidAndHeadIdMap,billTypeMap,costpricesourceMap,costPriceSourceTypeMap,enableJoinCaluteMap,childEIds,entryKeyAmtMap,
                originalEntryCosts, originalElementInfo);
    }

    /**
     * Emits one RowX for each key of elementUpdateMap, source or child, and reads every per-entry
     * attribute from the side maps by the same id. An id missing from a side map yields null in
     * that column, except headId, where a null would throw NullPointerException at the hashCode
     * call.
     */
    private void buildAndSaveUpdateInfos(Map<Long, BigDecimal> qtyMap, Map<Long, Map<String, BigDecimal>> unitCostUpdateMap, Map<Long, Map<String, BigDecimal>> elementUpdateMap,
                                         Collector collector, Map<Long, Long> costAccountAndEntryIdMap,
                                         Map<Long, Date> bizDateAndEntryIdMap, Map<Long, Long> entryidAndHeadIdMap,
                                         Map<Long, String> billTypeMap,Map<Long, String> costpricesourceMap, Map<Long, String> costPriceSourceTypeMap,
                                         Map<Long, Boolean> enableJoinCaluteMap, Set<Long> childEIds, Map<String, BigDecimal> entryKeyAmtMap,
                                         BigDecimal[] originalEntryCosts, String originalElementInfo) {
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : elementUpdateMap.entrySet()) {
            //核算表的核算款分录
            Long recordId = entry.getKey();
            Long costAccount = costAccountAndEntryIdMap.get(recordId);
            Date bizDate = bizDateAndEntryIdMap.get(recordId);
            BigDecimal qty = qtyMap.get(recordId);
            String billTypeNum = billTypeMap.get(recordId);

            Map<String, BigDecimal> costMap = entry.getValue();
            Map<String, BigDecimal> unitCostMap = unitCostUpdateMap.get(recordId);

            // Positions in this array must match the field order set in buildResultMeta.
            Object[] row = new Object[resultMeta.getFields().length];
            // 取出固定成本项, 剩余为明细成本项
            BigDecimal manufacturecost = costMap.remove("manufacturecost");
            BigDecimal resource = costMap.remove("resource");
            BigDecimal actualcost = costMap.remove("actualcost");
            BigDecimal materialCost = costMap.remove("materialcost");
            BigDecimal fee = costMap.remove("fee");
            BigDecimal processcost = costMap.remove("processcost");

            // 单位成本处理
            BigDecimal unitactualcost = unitCostMap.remove("unitactualcost");
            BigDecimal unitmaterialcost = unitCostMap.remove("unitmaterialcost");
            BigDecimal unitfee = unitCostMap.remove("unitfee");
            BigDecimal unitprocesscost = unitCostMap.remove("unitprocesscost");
            BigDecimal unitmanufacturecost = unitCostMap.remove("unitmanufacturecost");
            BigDecimal unitresource = unitCostMap.remove("unitresource");

            row[0] = recordId;
            row[1] = qty;
            row[2] = actualcost;
            row[3] = materialCost;
            row[4] = fee;
            row[5] = processcost;
            row[6] = manufacturecost;
            row[7] = resource;

            // A serialization failure is rethrown as KDBizException that carries only the message.
            try {
                row[8] = JSONUtils.toString(costMap);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            Long headId = entryidAndHeadIdMap.get(recordId);
            // Example: for headId 17 and avgno 8, Long.hashCode gives 17 and 17 % 8 = 1. A
            // negative hash gives a zero or negative bucket, and an avgno of 0 throws
            // ArithmeticException.
            row[9] = headId.hashCode() % this.avgno;
            row[10] = costAccount;
            row[11] = bizDate;

            // 单位成本赋值
            row[12] = unitactualcost;
            row[13] = unitmaterialcost;
            row[14] = unitfee;
            row[15] = unitprocesscost;
            row[16] = unitmanufacturecost;
            row[17] = unitresource;

            try {
                row[18] = JSONUtils.toString(unitCostMap);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }

            row[19] = headId;
            row[20] = billTypeNum;

            // 规则追溯字段处理
            boolean designatedcost = false;
            row[21] = designatedcost;
            row[22] = " ";
            row[23] = " ";
            String costpricesource = costpricesourceMap.get(recordId);
            if(!StringUtils.isEmpty(costpricesource)) {
                // 成本价格来源
                String[] costpricesources = costpricesource.split("_");
                if("1".equals(costpricesources[2])) {
                    designatedcost = true;
                }
                row[21] = designatedcost;
                if(costpricesources[1] != null && !"null".equals(costpricesources[1])) {
                    row[22] = costpricesources[1];
                }
                if(costpricesources[0] != null && !"null".equals(costpricesources[0])) {
                    row[23] = costpricesources[0];
                }
                // rptid and costdomainid are set only here, so they stay null on rows without a
                // trace string.
                row[29] = Long.valueOf(costpricesources[3]);
                row[30] = String.valueOf(costpricesources[4]);
            }
            // 单据类型
            row[24] = costPriceSourceTypeMap.get(recordId);

            // Entries without a trace string, such as child entries, get splitbill as their type,
            // replacing whatever row[24] received above.
            if(costpricesource == null) {
                row[21] = false;
                row[23] = " ";
                row[24] = "splitbill";
            }

            // 是否参与计算
            row[25] = enableJoinCaluteMap.get(recordId);

            // 是否拆分新增
            row[26] = childEIds.contains(recordId);

            // 内部结算单价、本币结算金额
            BigDecimal innerSettlePrice = entryKeyAmtMap.get(recordId+"-intersettleprice");
            BigDecimal localSettleAmt = entryKeyAmtMap.get(recordId+"-localsettleamount");
            // A missing amount, as on child entries, is written as zero rather than null.
            row[27] = innerSettlePrice == null ? BigDecimal.ZERO : innerSettlePrice;
            row[28] = localSettleAmt == null ? BigDecimal.ZERO : localSettleAmt;

            // 源头分录原始成本, 数组顺序: 实际、材料、费用、加工、制费、资源
            if(originalEntryCosts != null && !childEIds.contains(recordId)) {
                // 仅更新到作为源头单据的分录上，不更新其下游分录
                row[31] = originalEntryCosts[0] != null ? originalEntryCosts[0] : BigDecimal.ZERO;
                row[32] = originalEntryCosts[1] != null ? originalEntryCosts[1] : BigDecimal.ZERO;
                row[33] = originalEntryCosts[2] != null ? originalEntryCosts[2] : BigDecimal.ZERO;
                row[34] = originalEntryCosts[3] != null ? originalEntryCosts[3] : BigDecimal.ZERO;
                row[35] = originalEntryCosts[4] != null ? originalEntryCosts[4] : BigDecimal.ZERO;
                row[36] = originalEntryCosts[5] != null ? originalEntryCosts[5] : BigDecimal.ZERO;
                row[37] = originalElementInfo != null ? originalElementInfo : "{}";
            }
            else {
                // 子分录或无原始成本时置零
                row[31] = BigDecimal.ZERO;
                row[32] = BigDecimal.ZERO;
                row[33] = BigDecimal.ZERO;
                row[34] = BigDecimal.ZERO;
                row[35] = BigDecimal.ZERO;
                row[36] = BigDecimal.ZERO;
                row[37] = "{}";
            }

            // Each emitted row uses a new array, so no array is shared between collected rows.
            collector.collect(new RowX(row));

        }
    }

    /**
     * Reads a column by name through the input schema; callers cast the result to the type they
     * expect, so a column of another type throws ClassCastException.
     */
    private Object getValue(RowX row, String field) {
        return row.get(rowMeta.getFieldIndex(field));
    }

}
