/*
 * Reduces each group of cost-element rows into one standard cost difference bill whose amounts
 * come from standard costs rather than unit-cost arithmetic. Each row becomes a sub-entry whose
 * difference is the opening standard cost plus the standard cost, minus the row's existing
 * adjustment, booked on ddiff_t. The group sum goes to the entry's adjustamt and diff_t. When that
 * sum is non-zero and header data exists for the first row's dimension key, the bill is filled and
 * saved, and its id is emitted as a one-column row.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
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

public class LastLayerStdCostNegAdjustFunction extends GroupReduceFunction {

    /**
     * Result layout: a single long column with the id of each saved bill.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{
            new Field("stdId", DataType.LongType)
    });

    private RowMeta rowMeta;
    private Date endDate;
    private Long periodId;
    /**
     * Keyed by dimension values joined with @; each value is an @-separated header record whose
     * parts 0 to 10 and 12 to 15 are read.
     */
    private Map<String, String> billHeadData;
    private String diffAllocDims;
    private Long billType;
    /**
     * When true, sub-entries with a zero difference are dropped.
     */
    private Boolean balCompress;

    public LastLayerStdCostNegAdjustFunction(RowMeta rowMeta, Date endDate, Long periodId, Map<String, String> billHeadData,
                                             String diffAllocDims, Long billType, Boolean balCompress){
        this.rowMeta = rowMeta;
        this.endDate = endDate;
        this.periodId = periodId;
        this.billHeadData = billHeadData;
        this.diffAllocDims = diffAllocDims;
        this.billType = billType;
        this.balCompress = balCompress;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        // The id is reserved for each group before the totals decide whether a bill is saved.
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1);
        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryEntity.addNew();
        entry.set("seq", 1);
        BigDecimal adjustAmt = BigDecimal.ZERO;
        // First row of the group; its dimension values build the header key and fill the entry.
        RowX rowX = null;
        for (RowX row : rows) {
            if (rowX == null) {
                rowX = row;
            }
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntry = subEntryEntity.addNew();
            subEntry.set("costelement", row.getLong(rowMeta.getFieldIndex("costelement")));
            subEntry.set("costsubelement", row.getLong(rowMeta.getFieldIndex("costsubelement")));
            subEntry.set("costelement_id", row.getLong(rowMeta.getFieldIndex("costelement")));
            subEntry.set("costsubelement_id", row.getLong(rowMeta.getFieldIndex("costsubelement")));
            // Example: periodstandardcost 100, standardcost 50 and sub_adjustamt 120 give a
            // difference of 30; null cells count as zero.
            BigDecimal diff = getZeroValue(row, "periodstandardcost").add(getZeroValue(row, "standardcost")).subtract(getZeroValue(row, "sub_adjustamt"));
            subEntry.set("ddiff_t", diff);
            subEntry.set("sub_adjustamt", diff);
            // Summed before the compression check; a removed sub-entry adds zero, so the total is
            // unchanged.
            adjustAmt = adjustAmt.add(diff);
            if (balCompress && BigDecimal.ZERO.compareTo(diff) == 0) {
                subEntryEntity.remove(subEntry);
            }
        }
        // Nothing is saved for an empty group or a zero total.
        if (adjustAmt.abs().compareTo(BigDecimal.ZERO) > 0 && rowX != null) {
            String userId = RequestContext.get().getUserId();
            StringBuilder key = new StringBuilder();
            // Header key: the first row's values of diffAllocDims, each followed by @, e.g.
            // 100@200@L1 once the last @ is trimmed.
            for (String field : diffAllocDims.split(",")) {
                key.append(rowX.getString(rowMeta.getFieldIndex(field))).append("@");
            }
            String mapKey = key.substring(0, key.toString().length() - 1);
            String value = billHeadData.get(mapKey);
            // Missing header data leaves the group without a bill or an output row.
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
                stdCostDiffBillObj.set("createtype", "G");
                stdCostDiffBillObj.set("isupdatecost", Boolean.TRUE);
                stdCostDiffBillObj.set("srcsys", "A");
                stdCostDiffBillObj.set("creator", userId);
                stdCostDiffBillObj.set("createtime", TimeServiceHelper.now());
                stdCostDiffBillObj.set("auditdate", TimeServiceHelper.now());
                stdCostDiffBillObj.set("calstatus", "A");
                stdCostDiffBillObj.set("billtype", billType);
                stdCostDiffBillObj.set("remark", ResManager.loadKDString("负单价调差", "LastLayerStdCostNegAdjustFunction_0", "fi-calx-algox", new Object[0]));
                stdCostDiffBillObj.set("taskid", Long.valueOf(values[15]));//taskId

                //entry
                entry.set("storageorgunit", Long.valueOf(values[3]));
                entry.set("material", Long.valueOf(values[4]));
                entry.set("baseunit", Long.valueOf(values[5]));
                entry.set("ecalstatus", "A");
                entry.set("adjustamt", adjustAmt);
                // adjustamt and diff_t both carry the group total because every sub-entry books on
                // ddiff_t.
                entry.set("diff_t", adjustAmt);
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
                // Fills only dimensions the entry defines; lot is read as text and the others as
                // longs.
                for (String field : diffAllocDims.split(",")) {
                    if (entry.containsProperty(field)) {
                        if ("lot".equals(field)) {
                            entry.set(field, rowX.getString(rowMeta.getFieldIndex(field)));
                        } else {
                            entry.set(field, rowX.getLong(rowMeta.getFieldIndex(field)));
                        }
                    }
                }
                // One save per qualifying group, done inside the reduce.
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
     * Null cells read as zero; the field must exist in rowMeta, since its index is used without a
     * check.
     */
    private BigDecimal getZeroValue(RowX row, String field){
        if(row.getBigDecimal(rowMeta.getFieldIndex(field)) == null){
            return BigDecimal.ZERO;
        }
        return row.getBigDecimal(rowMeta.getFieldIndex(field));
    }
}
