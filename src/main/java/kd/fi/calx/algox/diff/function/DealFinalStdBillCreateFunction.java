/*
 * Turns each group of rows into at most one saved standard cost adjustment bill with a single
 * entry, and emits the new bill id. The leading rows of the group that have a zero balance
 * quantity are read, and their in and out difference amounts are gathered per cost sub-element;
 * the first row with a null or non-zero balance quantity stops the read. Each sub-element becomes
 * a sub-entry holding in minus out for every difference field, and these amounts are summed into
 * the entry and into a bill total. The bill is filled, saved and collected only when that total is
 * non-zero and header data keyed by the first kept row's allocation dimensions is found.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DealFinalStdBillCreateFunction extends GroupReduceFunction {

    /**
     * Difference fields on the entry; the input row holds each one with a "d" prefix for the in
     * side and "outd" for the out side, and sub-entries use the "d" prefix.
     */
    private static String[] entryDiffField = {"diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r", "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};

    /**
     * Output schema is a single long column carrying the id of each saved bill.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[] {new Field("stdId", DataType.LongType)});

    public RowMeta rowMeta;

    /**
     * Header values per dimension key, as one "@"-joined string whose parts are read by position,
     * up to index 15, when the bill is built.
     */
    public Map<String, String> billHeadData;

    public String diffAllocDims;

    public Set<Long> stdBillIds;

    public Date endDate;

    public Long periodId;
    
    /**
     * When true, sub-entries whose differences are all zero are dropped from the bill.
     */
    public Boolean balCompress;

    public DealFinalStdBillCreateFunction(RowMeta rowMeta, Date endDate, Long periodId, Map<String, String> billHeadData, String diffAllocDims, boolean balCompress) {
        this.rowMeta = rowMeta;
        this.endDate = endDate;
        this.billHeadData = billHeadData;
        this.diffAllocDims = diffAllocDims;
        this.periodId = periodId;
        this.balCompress = balCompress;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        //构建 标准成本调整单表头 明细 子明细部分
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        //生成单据ID
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1);
        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryEntity.addNew();
        entry.set("seq", 1);
        BigDecimal totalDiff = BigDecimal.ZERO;
        // First kept row of the group; its dimension values build the header lookup key and fill
        // the entry's dimension fields.
        RowX rowX = null;
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        // Booking and business dates use the current time but are capped at the period end date,
        // so a run after the period still dates the bill inside it.
        if(now.after(endDate)){
            now = endDate;
        }

        //<子要素,要素>, <子要素,<类型,值>>
        Map<Long,Long> costElementMap = new HashMap<>(25);
        // Per sub-element maps of difference field to amount; the in and out maps always receive
        // the same keys, so the out lookup below finds an entry for every in key.
        Map<Long,Map<String,BigDecimal>> inDiffMap = new HashMap<>(25);

        Map<Long,Map<String,BigDecimal>> outDiffMap = new HashMap<>(25);

        for (RowX row : rows) {
            BigDecimal balQty = row.getBigDecimal(rowMeta.getFieldIndex("balqty"));
            // Only rows with a balance quantity of exactly zero count; the first row that is null
            // or non-zero ends the loop through the break below, so later rows are not read even
            // if they are zero.
            if(balQty != null && BigDecimal.ZERO.compareTo(balQty) == 0){
                if (rowX==null){
                    rowX = row;
                }
                Long costSubElement = row.getLong(rowMeta.getFieldIndex("costsubelement"));
                Long costElement = row.getLong(rowMeta.getFieldIndex("costelement"));
                costElementMap.put(costSubElement,costElement);
                Map<String, BigDecimal> inMap = inDiffMap.get(costSubElement);
                if(inMap==null){
                    Map<String, BigDecimal> map = new HashMap<>(25);
                    inDiffMap.put(costSubElement,map);
                    inMap = inDiffMap.get(costSubElement);
                }
                // In amounts are overwritten, so for a repeated sub-element the last row's values
                // stand.
                for (String field : entryDiffField) {
                    inMap.put(field,getZeroValue(row,"d" + field));
                }
                Map<String, BigDecimal> outMap = outDiffMap.get(costSubElement);
                if(outMap==null){
                    Map<String, BigDecimal> map = new HashMap<>(25);
                    outDiffMap.put(costSubElement,map);
                    outMap = outDiffMap.get(costSubElement);
                }
                // Out amounts are summed across rows of the same sub-element; e.g. outd values 4
                // then 6 give 10.
                for (String field : entryDiffField) {
                    BigDecimal diff = outMap.get(field);
                    if(diff==null){
                        outMap.put(field,getZeroValue(row,"outd" + field));
                    }else{
                        outMap.put(field,diff.add(getZeroValue(row,"outd" + field)));
                    }
                }
            }else{
                break;
            }
        }
        for(Map.Entry<Long,Map<String, BigDecimal>> inMap : inDiffMap.entrySet()){
            Long subElement = inMap.getKey();
            Map<String, BigDecimal> inDiffMapValue = inMap.getValue();
            Map<String, BigDecimal> outDiffMapValue = outDiffMap.get(subElement);
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntry = subEntryEntity.addNew();
            BigDecimal subTotalDiff = BigDecimal.ZERO;
            boolean subDiffIsZero = true;
            for (String field : entryDiffField) {
                // Example: in 100 and out 30 give 70, which is added to the bill total, to the
                // entry's field of the same name and to the sub-entry's "d" field.
                BigDecimal diff = inDiffMapValue.get(field).subtract(outDiffMapValue.get(field));
                totalDiff = totalDiff.add(diff);
                if(BigDecimal.ZERO.compareTo(diff) != 0){
                    subDiffIsZero = false;
                }
                entry.set(field,entry.getBigDecimal(field).add(diff));
                subEntry.set("costelement", costElementMap.get(subElement));
                subEntry.set("costsubelement", subElement);
                subEntry.set("costelement_id", costElementMap.get(subElement));
                subEntry.set("costsubelement_id", subElement);
                subEntry.set("d" + field,diff);
                subTotalDiff = subTotalDiff.add(diff);
            }
            subEntry.set("sub_adjustamt", subTotalDiff);
            // The sub-entry is removed only after its amounts were added to the entry and the
            // total; since all of them are zero, those sums are unchanged.
            if(balCompress && subDiffIsZero) {
                subEntryEntity.remove(subEntry);
            }
        }

        //所有的text类型值,例如核算维度
        if (rowX != null && totalDiff.abs().compareTo(BigDecimal.ZERO) > 0) {
            // The lookup key is the first kept row's allocation dimension values joined by "@";
            // e.g. dimensions "material,lot" holding 1001 and L1 give "1001@L1" once the trailing
            // "@" is cut.
            StringBuilder key = new StringBuilder();
            for (String field : diffAllocDims.split(",")) {
                key.append(rowX.getString(rowMeta.getFieldIndex(field))).append("@");
            }
            String mapKey = key.substring(0, key.toString().length() - 1);
            String value = billHeadData.get(mapKey);
            // With no header data for the key, nothing is saved or emitted for this group.
            if (value != null) {
                String[] values = value.split("@");
                // The bill number is "CBTZ" followed by the generated id.
                stdCostDiffBillObj.set("id", ids[0]);
                stdCostDiffBillObj.set("billno", "CBTZ" + ids[0]);
                stdCostDiffBillObj.set("calorg", Long.valueOf(values[0]));
                stdCostDiffBillObj.set("costaccount", Long.valueOf(values[1]));
                stdCostDiffBillObj.set("currency", Long.valueOf(values[2]));
                stdCostDiffBillObj.set("period", periodId);
                stdCostDiffBillObj.set("auditor", userId);
                stdCostDiffBillObj.set("bookdate", now);
                stdCostDiffBillObj.set("bizdate", now);
                stdCostDiffBillObj.set("billstatus", "C");
                stdCostDiffBillObj.set("biztype", "B");
                stdCostDiffBillObj.set("createtype", "W");
                stdCostDiffBillObj.set("isupdatecost", true);
                stdCostDiffBillObj.set("srcsys", "A");
                stdCostDiffBillObj.set("creator", userId);
                stdCostDiffBillObj.set("createtime", new Date());
                stdCostDiffBillObj.set("auditdate", new Date());
                stdCostDiffBillObj.set("calstatus", "A");
                stdCostDiffBillObj.set("billtype", 452682831861140480L);
                stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由调差生成", "DealStdBillCreateFunction_1", "fi-calx-algox", new Object[0]));
                stdCostDiffBillObj.set("taskid", Long.valueOf(values[15]));

                entry.set("storageorgunit", Long.valueOf(values[3]));
                entry.set("material", Long.valueOf(values[4]));
                entry.set("baseunit", Long.valueOf(values[5]));
                entry.set("ecalstatus", "A");
                entry.set("adjustamt", totalDiff);
                entry.set("invtype", Long.valueOf(values[6]));
                entry.set("ownertype", "bos_org");
                entry.set("owner", Long.valueOf(values[8]));
                entry.set("invstatus", Long.valueOf(values[7]));
                entry.set("calrange", Long.valueOf(values[9]));
                entry.set("caldimension", Long.valueOf(values[10]));
                entry.set("accounttype", "D");
                entry.set("queuetype", "1");
                entry.set("signnum", "1");
                entry.set("entrystatus", "C");
                entry.set("warehouse", Long.valueOf(values[12]));
                entry.set("location", Long.valueOf(values[13]));
                entry.set("stocktype", Long.valueOf(values[14]));
                // Dimension fields that the entry has are copied from the first kept row, "lot" as
                // text and every other field as a long id.
                for (String field : diffAllocDims.split(",")) {
                    if (entry.containsProperty(field)) {
                        if (field.equals("lot")) {
                            entry.set(field, rowX.getString(rowMeta.getFieldIndex(field)));
                        } else {
                            entry.set(field, rowX.getLong(rowMeta.getFieldIndex(field)));
                        }
                    }
                }
                // Each group's bill is saved inside reduce, before its id is collected.
                SaveServiceHelper.save(new DynamicObject[]{stdCostDiffBillObj});
                RowX colRow = new RowX(1);
                colRow.set(0, ids[0]);
                collector.collect(colRow);
            }
        }
    }

    /**
     * Null amounts read as zero, so the sums above never meet null.
     */
    private BigDecimal getZeroValue(RowX row, String field) {
        if (row.getBigDecimal(rowMeta.getFieldIndex(field)) == null) {
            return BigDecimal.ZERO;
        }
        return row.getBigDecimal(rowMeta.getFieldIndex(field));
    }


    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }
}
