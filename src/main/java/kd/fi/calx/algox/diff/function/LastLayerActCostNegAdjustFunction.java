/*
 * Reduces each group of cost-element rows into one standard cost difference bill that corrects the
 * outbound actual cost. For each row it derives a unit actual cost from the opening balance plus
 * receipts. It compares that cost with the outbound actual cost and books the rounded gap on a
 * sub-entry, under the difference field with the largest outbound amount. When the group total is
 * non-zero and header data exists for the first row's dimension key, it fills the header and the
 * single entry, saves the bill and emits its id as a one-column row.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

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
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LastLayerActCostNegAdjustFunction extends GroupReduceFunction {

    /**
     * Result layout: one long column holding the id of each saved bill.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{
            new Field("stdId", DataType.LongType)
    });

    /**
     * Each name is read with the suffix _bal for the opening balance, the prefix d for receipts
     * and the prefix out for outbound; the d-prefixed name is also the sub-entry field that takes
     * the adjustment.
     */
    private static final String[] ENTRY_DIFF_FIELDS = {"diff_g", "diff_h", "diff_k", "diff_m", "diff_p", "diff_q", "diff_r", "diff_s", "diff_t", "diff_c", "diff_w", "diff_x", "diff_y"};


    private RowMeta rowMeta;
    private Date endDate;
    private Long periodId;
    /**
     * Maps a dimension key of the form value@value@... to an @-separated header record; reduce
     * reads parts 0 to 10 and 12 to 15 of it.
     */
    private Map<String, String> billHeadData;
    private String diffAllocDims;
    private Long billType;
    private Boolean balCompress;
    /**
     * Scale to which each row's adjustment is rounded half up.
     */
    private int precision;

    public LastLayerActCostNegAdjustFunction(RowMeta rowMeta, Date endDate, Long periodId, Map<String, String> billHeadData,
                                             String diffAllocDims, Long billType, Boolean balCompress, int precision){
        this.rowMeta = rowMeta;
        this.endDate = endDate;
        this.periodId = periodId;
        this.billHeadData = billHeadData;
        this.diffAllocDims = diffAllocDims;
        this.billType = billType;
        this.balCompress = balCompress;
        this.precision = precision;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        // One id is taken for each group up front, before it is known whether a bill will be
        // saved.
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1);
        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryEntity.addNew();
        entry.set("seq", 1);

        BigDecimal totalAdjustAmt = BigDecimal.ZERO;
        // The first row supplies the dimension values for the header key and the entry.
        RowX firstRow = null;
        for(RowX row : rows){
            if(firstRow == null){
                firstRow = row;
            }
            // 算上期余额和本期入库的单位实际成本
            BigDecimal balQty = getZeroValue(row, "balqty");
            BigDecimal inQty = getZeroValue(row, "qty");
            BigDecimal outQty = getZeroValue(row, "outqty");
            BigDecimal balInQty = balQty.add(inQty);
            BigDecimal balStdCost = getZeroValue(row, "periodstandardcost");
            BigDecimal inStdCost = getZeroValue(row, "instandardcost");
            BigDecimal balDiffTotal = BigDecimal.ZERO;
            BigDecimal inDiffTotal = BigDecimal.ZERO;
            for(String field : ENTRY_DIFF_FIELDS){
                balDiffTotal = balDiffTotal.add(getZeroValue(row, field+"_bal"));
                inDiffTotal = inDiffTotal.add(getZeroValue(row, "d"+field));
            }
            // Worked case: balqty 10, qty 10, periodstandardcost 100, balance differences 20,
            // instandardcost 100 and receipt differences 0 give 220 / 20 = 11 at scale 10; a zero
            // combined quantity gives zero instead of a division.
            BigDecimal subUnitActCost = balInQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                    (balStdCost.add(balDiffTotal).add(inStdCost).add(inDiffTotal)).divide(balInQty, 10, RoundingMode.HALF_UP);

            // 算出库的实际成本
            BigDecimal outStdCost = getZeroValue(row, "outstandardcost");
            BigDecimal outDiffTotal = BigDecimal.ZERO;
            for(String field : ENTRY_DIFF_FIELDS){
                outDiffTotal = outDiffTotal.add(getZeroValue(row, "out"+field));
            }
            BigDecimal outActCost = outStdCost.add(outDiffTotal);
            // 需调整差异额 = 单位成本 * 出库数量 - 出库总金额
            BigDecimal subTotalAdjust = (subUnitActCost.multiply(outQty)).subtract(outActCost);
            // Continuing the case: outqty 5 and an outbound actual cost of 50 give 11 × 5 − 50 =
            // 5, which is then rounded to precision.
            subTotalAdjust = subTotalAdjust.setScale(precision, RoundingMode.HALF_UP);

            String maxDiffField = null;
            BigDecimal maxOutDiffAbs = BigDecimal.ZERO;
            // Picks the difference column with the largest absolute outbound amount, e.g.
            // outdiff_g 3 and outdiff_k −8 give ddiff_k; the strict comparison keeps the earlier
            // column in array order on ties.
            for (String field : ENTRY_DIFF_FIELDS) {
                BigDecimal outDiff = getZeroValue(row, "out" + field);
                BigDecimal outDiffAbs = outDiff.abs();
                if (outDiffAbs.compareTo(maxOutDiffAbs) > 0) {
                    maxOutDiffAbs = outDiffAbs;
                    maxDiffField = "d" + field;
                }
            }
            // When every outbound difference is zero, the adjustment goes to ddiff_t.
            if(maxDiffField == null){
                maxDiffField = "ddiff_t";
            }

            // With compression on, a row whose rounded adjustment is zero gets no sub-entry and
            // adds nothing to the total.
            if(balCompress && subTotalAdjust.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }

            // Each kept row adds one sub-entry under the single entry, carrying its cost element
            // and subelement as both object and _id values.
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntry = subEntryEntity.addNew();
            subEntry.set("costelement", row.getLong(rowMeta.getFieldIndex("costelement")));
            subEntry.set("costsubelement", row.getLong(rowMeta.getFieldIndex("costsubelement")));
            subEntry.set("costelement_id", row.getLong(rowMeta.getFieldIndex("costelement")));
            subEntry.set("costsubelement_id", row.getLong(rowMeta.getFieldIndex("costsubelement")));
            subEntry.set(maxDiffField, subTotalAdjust);
            subEntry.set("sub_adjustamt", subTotalAdjust);
            // 合计差异
            totalAdjustAmt = totalAdjustAmt.add(subTotalAdjust);
        }
        // No bill is built unless the group had rows and the summed adjustment is non-zero.
        if (firstRow != null && totalAdjustAmt.abs().compareTo(BigDecimal.ZERO) > 0) {
            String userId = RequestContext.get().getUserId();
            StringBuilder key = new StringBuilder();
            // The key is the first row's values for diffAllocDims joined by @, e.g. 100@200@L1,
            // and it must match the map's key format exactly.
            for (String field : diffAllocDims.split(",")) {
                key.append(firstRow.getString(rowMeta.getFieldIndex(field))).append("@");
            }
            String mapKey = key.substring(0, key.toString().length() - 1);
            String value = billHeadData.get(mapKey);
            // A group without header data saves nothing and emits no row.
            if (value != null) {
                String[] values = value.split("@");
                stdCostDiffBillObj.set("id", ids[0]);
                stdCostDiffBillObj.set("billno", "CBTZ" + ids[0]);
                stdCostDiffBillObj.set("calorg", Long.valueOf(values[0]));//核算组织
                stdCostDiffBillObj.set("costaccount", Long.valueOf(values[1]));//成本账簿
                stdCostDiffBillObj.set("currency", Long.valueOf(values[2]));//币别
                stdCostDiffBillObj.set("period", periodId);//会计期间
                stdCostDiffBillObj.set("auditor", userId);
                stdCostDiffBillObj.set("bookdate", endDate);//记账日期
                stdCostDiffBillObj.set("bizdate", endDate);//业务日期
                stdCostDiffBillObj.set("billstatus", "C");
                stdCostDiffBillObj.set("biztype", "B");
                stdCostDiffBillObj.set("createtype", "W");
                stdCostDiffBillObj.set("isupdatecost", Boolean.TRUE);
                stdCostDiffBillObj.set("srcsys", "A");
                stdCostDiffBillObj.set("creator", userId);
                stdCostDiffBillObj.set("createtime", TimeServiceHelper.now());
                stdCostDiffBillObj.set("auditdate", TimeServiceHelper.now());
                stdCostDiffBillObj.set("calstatus", "A");
                stdCostDiffBillObj.set("billtype", billType);
                stdCostDiffBillObj.set("remark", ResManager.loadKDString("负单价调差", "LastLayerActCostNegAdjustFunction_0", "fi-calx-algox", new Object[0]));
                stdCostDiffBillObj.set("taskid", Long.valueOf(values[15]));//taskId

                //entry
                entry.set("storageorgunit", Long.valueOf(values[3]));
                entry.set("material", Long.valueOf(values[4]));
                entry.set("baseunit", Long.valueOf(values[5]));
                entry.set("ecalstatus", "A");
                // The entry total equals the sum of the kept sub-entry adjustments.
                entry.set("adjustamt", totalAdjustAmt);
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
                // Copies the group's dimension values onto the entry wherever the entry has such a
                // property; lot is stored as text and every other dimension as a long.
                for (String field : diffAllocDims.split(",")) {
                    if (entry.containsProperty(field)) {
                        if ("lot".equals(field)) {
                            entry.set(field, firstRow.getString(rowMeta.getFieldIndex(field)));
                        } else {
                            entry.set(field, firstRow.getLong(rowMeta.getFieldIndex(field)));
                        }
                    }
                }
                // Saving happens inside the reduce, once per qualifying group, and the id emitted
                // below is the one assigned to this bill.
                SaveServiceHelper.save(new DynamicObject[]{stdCostDiffBillObj});
                RowX colRow = new RowX(1);
                colRow.set(0, ids[0]);//ID
                //提供collection输出的算子，如果要调用有返回值的ORM接口方法获取结果，可以先把这些接口返回的结果收集到RowX中，后续可通过谓词筛选这些rows，例如新增保存
                collector.collect(colRow);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    /**
     * Returns zero for a column absent from the metadata or for a null cell, so optional
     * difference columns such as the _bal ones need not be present.
     */
    private BigDecimal getZeroValue(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field);
        if(index >= 0 && row.getBigDecimal(index) != null){
            return row.getBigDecimal(index);
        }
        return BigDecimal.ZERO;
    }
}
