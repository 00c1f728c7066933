/*
 * Turns each group of rows into at most one saved standard cost adjustment bill with a single
 * entry and one sub-entry per row, and emits the new bill id. Each row's difference is period
 * standard cost plus standard cost minus its adjustment amount, and rows with a zero difference
 * leave no sub-entry. The sum of the differences becomes the entry's adjustment amount. The bill
 * is filled and saved only when that sum is non-zero and header data keyed by the first row's
 * allocation dimensions exists; its dates are the period end date and its bill type is the one
 * passed in.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DealStandCostDiffFunction extends GroupReduceFunction {

    /**
     * Output schema is a single long column carrying each saved bill's id.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[] {new Field("stdId", DataType.LongType)});

    public RowMeta rowMeta;

    /**
     * Header values per dimension key, as one "@"-joined string whose parts are read by position,
     * up to index 15.
     */
    public Map<String, String> billHeadData;

    public String diffAllocDims;

    public Date endDate;

    public Long periodId;

    public Long billType;

    public Boolean balCompress;

    public DealStandCostDiffFunction(RowMeta rowMeta, Date endDate, Long periodId, Map<String, String> billHeadData, String diffAllocDims, Long billType, Boolean balCompress) {
        this.rowMeta = rowMeta;
        this.endDate = endDate;
        this.billHeadData = billHeadData;
        this.diffAllocDims = diffAllocDims;
        this.periodId = periodId;
        this.billType = billType;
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
        RowX rowX = null;
        entry.set("seq", 1);
        BigDecimal adjustAmt = BigDecimal.ZERO;
        for (RowX row : rows) {
            // The first row of the group supplies the dimension values for the lookup key and the
            // entry.
            if( rowX==null ){
                rowX = row;
            }
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntry = subEntryEntity.addNew();
            subEntry.set("costelement", row.getLong(rowMeta.getFieldIndex("costelement")));
            subEntry.set("costsubelement", row.getLong(rowMeta.getFieldIndex("costsubelement")));
            subEntry.set("costelement_id", row.getLong(rowMeta.getFieldIndex("costelement")));
            subEntry.set("costsubelement_id", row.getLong(rowMeta.getFieldIndex("costsubelement")));
            // Nulls read as zero; e.g. 100 + 20 - 30 gives 90, stored both as the sub-entry's
            // ddiff_t and as its adjustment amount.
            BigDecimal diff = getZeroValue(row,"periodstandardcost")
                    .add(getZeroValue(row,"standardcost"))
                    .subtract(getZeroValue(row,"sub_adjustamt"));
            subEntry.set("ddiff_t", diff);
            subEntry.set("sub_adjustamt", diff);
            adjustAmt = adjustAmt.add(diff);
            // Zero-difference sub-entries are removed here; the zero already added to the total
            // changes nothing.
            if(BigDecimal.ZERO.compareTo(diff) == 0){
                subEntryEntity.remove(subEntry);
            }
        }

        //所有的text类型值,例如核算维度
        if (adjustAmt.abs().compareTo(BigDecimal.ZERO)>0 && rowX != null ) {
            String userId = RequestContext.get().getUserId();
            // The key is the first row's allocation dimension values joined by "@" with the
            // trailing "@" cut, e.g. "1001@L1" for material 1001 and lot L1.
            StringBuilder key = new StringBuilder();
            for (String field : diffAllocDims.split(",")) {
                key.append(rowX.getString(rowMeta.getFieldIndex(field))).append("@");
            }
            String mapKey = key.substring(0, key.toString().length() - 1);
            String value = billHeadData.get(mapKey);
            // With no header data for the key, nothing is saved or emitted for this group.
            if (value != null) {
                String[] values = value.split("@");
                stdCostDiffBillObj.set("id", ids[0]);
                stdCostDiffBillObj.set("billno", "CBTZ" + ids[0]);
                stdCostDiffBillObj.set("calorg", Long.valueOf(values[0]));
                stdCostDiffBillObj.set("costaccount", Long.valueOf(values[1]));
                stdCostDiffBillObj.set("currency", Long.valueOf(values[2]));
                stdCostDiffBillObj.set("period", periodId);
                stdCostDiffBillObj.set("auditor", userId);
                // Dates are the period end date, not the current time.
                stdCostDiffBillObj.set("bookdate", endDate);
                stdCostDiffBillObj.set("bizdate", endDate);
                stdCostDiffBillObj.set("billstatus", "C");
                stdCostDiffBillObj.set("biztype", "B");
                stdCostDiffBillObj.set("createtype", "G");
                stdCostDiffBillObj.set("isupdatecost", true);
                stdCostDiffBillObj.set("srcsys", "A");
                stdCostDiffBillObj.set("creator", userId);
                stdCostDiffBillObj.set("createtime", new Date());
                stdCostDiffBillObj.set("auditdate", new Date());
                stdCostDiffBillObj.set("calstatus", "A");
                stdCostDiffBillObj.set("billtype", billType);
                stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由标准成本调差生成", "DealStandCostDiffFunction_3", "fi-calx-algox", new Object[0]));
                stdCostDiffBillObj.set("taskid", Long.valueOf(values[15]));

                entry.set("storageorgunit", Long.valueOf(values[3]));
                entry.set("material", Long.valueOf(values[4]));
                entry.set("baseunit", Long.valueOf(values[5]));
                entry.set("ecalstatus", "A");
                entry.set("adjustamt", adjustAmt);
                // The whole adjustment is carried in diff_t, matching the ddiff_t amounts on the
                // sub-entries.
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
                // Dimension fields that the entry has are copied from the first row, "lot" as text
                // and every other field as a long id.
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

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    /**
     * Null amounts read as zero, so the difference above never meets null.
     */
    private BigDecimal getZeroValue(RowX row, String field) {
        if (row.getBigDecimal(rowMeta.getFieldIndex(field)) == null) {
            return BigDecimal.ZERO;
        }
        return row.getBigDecimal(rowMeta.getFieldIndex(field));
    }
}
