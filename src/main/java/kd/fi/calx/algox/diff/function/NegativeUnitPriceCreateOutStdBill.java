/*
 * Turns each group of rows into at most one saved standard-cost difference bill that adjusts the
 * outbound side when unit prices go negative. reduce walks the group's rows. For each row and each
 * of the thirteen difference fields it computes the difference still left after outflow beyond
 * what the average rate allows. It writes that to a per-row subentry and adds it to one shared
 * entry and a running total. A nonzero total whose first-row dimension key matches stdHeadData
 * yields a filled and saved bill, a key added to keyCols, and the bill id emitted as stdId.
 */
package kd.fi.calx.algox.diff.function;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 负单价出库方向调差--标准成本
 *
 */
public class NegativeUnitPriceCreateOutStdBill extends ReduceGroupFunctionWithCollector {
    private static final Log logger = LogFactory.getLog(NegativeUnitPriceCreateOutStdBill.class);
    /**
     * Output schema: one long column carrying the id of each saved bill.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("stdId", DataType.LongType)});

    /**
     * Each name X is read as X_bal (opening difference), dX (inbound difference) and outX
     * (outbound difference); the adjustment goes to subentry field dX and is added to entry field
     * X.
     */
    private static String[] entryDiffField = new String[]{"diff_g", "diff_h", "diff_k", "diff_p"
            , "diff_q", "diff_r", "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};
    /**
     * Comma-separated row field names used for the header lookup key, the copied entry dimensions
     * and getValuesKeyCol.
     */
    String diffAllocDims;
    /**
     * Caller-supplied set mutated here: one hash key per saved bill, accumulated over all groups
     * this instance reduces.
     */
    Set<String> keyCols;
    /**
     * Maps @-joined dimension values to an @-separated header record read by position when the
     * bill is filled.
     */
    Map<String, String> stdHeadData;
    Date endDate;
    Long periodId;
    Long billType;
    int precision;
    /**
     * When true, subentries whose adjustments are all zero are dropped.
     */
    Boolean balCompress;

    public NegativeUnitPriceCreateOutStdBill(int precision, Map<String, String> stdHeadData, String diffAllocDims,
                                             Set<String> keyCols, Date endDate, Long periodId, Long billType, Boolean balCompress){
        this.precision = precision;
        this.stdHeadData = stdHeadData;
        this.diffAllocDims = diffAllocDims;
        this.keyCols = keyCols;
        this.endDate = endDate;
        this.periodId = periodId;
        this.billType = billType;
        this.balCompress = balCompress;
    }

    /**
     * The bill and its one entry exist before any row is read; an empty group leaves row null, so
     * nothing is saved or emitted.
     */
    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        // One id per group, used as the bill id and, prefixed with CBTZ, as the bill number.
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff",1);
        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        // All rows share this single entry, so its per-field amounts sum over the group.
        DynamicObject entry = entryEntity.addNew();
        entry.set("seq", 1);

        BigDecimal totalDiff = BigDecimal.ZERO;
        // First row of the group; its dimension values alone drive the lookup key and the copied
        // dimensions.
        Row row = null;
        String userId = RequestContext.get().getUserId();
        while (iterator.hasNext()) {
            BigDecimal subTotalDiff = BigDecimal.ZERO;
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            // One subentry per row, created up front so it can be removed when compression
            // applies.
            DynamicObject subEntry = subEntryEntity.addNew();
            Row nextRow = iterator.next();
            if(row == null){
                row = nextRow;
            }
            // 当行获取期初数量、本期收入数量、本期发出数量
            BigDecimal balQty = getZeroValue(nextRow, "balqty");
            BigDecimal qty = getZeroValue(nextRow, "qty");
            BigDecimal outQty = getZeroValue(nextRow, "outqty");
            DiffAllocHelper.writeLog(logger,ResManager.loadKDString("进入负单价出库方向调差处理,期初数量==>{},本期收入数量==>{},本期发出数量==>{},子要素==>{},物料==>{}","NegativeUnitPriceCreateOutStdBill_0","fi-calx-algox",new Object[0]), balQty, qty, outQty,
                    nextRow.getLong("costsubelement"), nextRow.getLong("material"));
            boolean subDiffIsZero = true;
            for (String field : entryDiffField) {
                BigDecimal balDiff = getZeroValue(nextRow, field + "_bal");
                BigDecimal inDiff = getZeroValue(nextRow, "d" + field);
                BigDecimal outDiff = getZeroValue(nextRow, "out" + field);
                // Combined opening plus inbound quantity; when it is zero the rate is zero, which
                // avoids division by zero.
                BigDecimal balInQty = qty.add(balQty);
                BigDecimal rate;
                if(balInQty.compareTo(BigDecimal.ZERO)==0){
                    rate = BigDecimal.ZERO;
                }else {
                    // Average difference per unit over opening plus inbound, kept to 10 decimals.
                    rate = balDiff.add(inDiff).divide(balInQty, 10, RoundingMode.HALF_UP);
                }
                // 计算公式：
                // 分摊金额=期初成本差异+本期收入金额-本期发出金额-	(期初成本差异+本期收入差异)÷(期初数量+本期收入数量)×(期初数量+本期收入数量-本期发出数量)
                BigDecimal adjustDiff = balDiff.add(inDiff).subtract(outDiff).subtract(
                        rate.multiply(balQty.add(qty).subtract(outQty))
                );
                // Example: balDiff 100, inDiff 20, outDiff 50, balQty 10, qty 2 and outQty 4 give
                // rate 120÷12 = 10, so 120−50−10×8 = −10 before this rounding.
                adjustDiff = adjustDiff.setScale(precision, RoundingMode.HALF_UP);
                subEntry.set("costelement", nextRow.getLong("costelement"));
                subEntry.set("costsubelement", nextRow.getLong("costsubelement"));
                subEntry.set("costelement_id", nextRow.getLong("costelement"));
                subEntry.set("costsubelement_id", nextRow.getLong("costsubelement"));
                subEntry.set("d" + field, adjustDiff);
                // Any nonzero field keeps the row's subentry even under compression.
                if(BigDecimal.ZERO.compareTo(adjustDiff)!=0){
                    subDiffIsZero = false;
                }
                totalDiff = totalDiff.add(adjustDiff);
                subTotalDiff = subTotalDiff.add(adjustDiff);
                // Running per-field sum on the shared entry across every row of the group.
                entry.set(field, entry.getBigDecimal(field).add(adjustDiff));
            }
            subEntry.set("sub_adjustamt", subTotalDiff);

            // Checked only after all thirteen fields, so a subentry is removed only when every
            // adjustment rounded to zero.
            if(balCompress && subDiffIsZero){
                // 开启压缩时删除调差金额全为0的子分录
                subEntryEntity.remove(subEntry);
            }
        }
        // No bill for an empty group or when adjustments sum to zero, including when rows cancel
        // each other.
        if(row != null && totalDiff.abs().compareTo(BigDecimal.ZERO) > 0) {
            StringBuilder key = new StringBuilder();
            for(String field : diffAllocDims.split(",")){
                key.append(row.getString(field)).append("@");
            }
            // Strips the trailing @, e.g. "1001@L1" for dims "material,lot".
            String mapKey = key.substring(0, key.toString().length()-1);
            String value = stdHeadData.get(mapKey);
            // No matching header record means no bill and no emitted id for this group.
            if(value!=null){
                String[] values = value.split("@");
                stdCostDiffBillObj.set("id", ids[0]);
                stdCostDiffBillObj.set("billno", "CBTZ"+ids[0]);
                // Header positions 0–2 and 15 go to the bill head, and the entry takes values from
                // positions between 3 and 14, all parsed as longs.
                stdCostDiffBillObj.set("calorg", Long.valueOf(values[0]));
                stdCostDiffBillObj.set("costaccount", Long.valueOf(values[1]));
                stdCostDiffBillObj.set("currency", Long.valueOf(values[2]));
                stdCostDiffBillObj.set("period", periodId);
                stdCostDiffBillObj.set("auditor", userId);
                stdCostDiffBillObj.set("bookdate", endDate);
                stdCostDiffBillObj.set("bizdate", endDate);
                stdCostDiffBillObj.set("billstatus", "C");
                // Outbound direction, paired with queue type 1 on the entry; the inbound
                // counterpart uses A and 0.
                stdCostDiffBillObj.set("biztype", "B");  // 出库方向调差
                stdCostDiffBillObj.set("createtype", "W");
                stdCostDiffBillObj.set("isupdatecost", true);
                stdCostDiffBillObj.set("srcsys", "A");
                stdCostDiffBillObj.set("creator", userId);
                stdCostDiffBillObj.set("createtime", TimeServiceHelper.now());
                stdCostDiffBillObj.set("auditdate", TimeServiceHelper.now());
                stdCostDiffBillObj.set("calstatus", "A");
                stdCostDiffBillObj.set("billtype", billType);
                stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由负单价调整生成。", "DealStdBillCreateFunction_2", "fi-calx-algox", new Object[0]));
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
                entry.set("queuetype", "1"); // 出队列
                entry.set("signnum", "1");
                entry.set("entrystatus", "C");
                entry.set("warehouse", Long.valueOf(values[12]));
                entry.set("location", Long.valueOf(values[13]));
                entry.set("stocktype", Long.valueOf(values[14]));
                // Copies each dimension the entry defines, reading lot as text and the others as
                // longs.
                for(String field : diffAllocDims.split(",")){
                    if(entry.containsProperty(field)){
                        if(field.equals("lot")){
                            entry.set(field, row.getString(field));
                        }else{
                            entry.set(field, row.getLong(field));
                        }
                    }
                }
                // Saved before keyCols is updated and the id emitted, so both reflect only bills
                // passed to save.
                SaveServiceHelper.save(new DynamicObject[]{stdCostDiffBillObj});
                keyCols.add(getValuesKeyCol(row));
                RowX colRow = new RowX(1);
                colRow.set(0, ids[0]);
                // Emits one row matching targetRowMeta's single stdId column.
                collector.collect(colRow.values());
            }
        }

    }

    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    /**
     * Null values become zero so every formula above works on numbers.
     */
    private BigDecimal getZeroValue(Row row, String field) {
        if(row.getBigDecimal(field) == null) {
            return BigDecimal.ZERO;
        }
        return row.getBigDecimal(field);
    }

    /**
     * Concatenates, in alphabetical order and without separators, the row values of the
     * diffAllocDims that are also in the fixed set, then returns CommonUtils.getSHA256Base64Str of
     * the result; sorting keeps the key stable whatever the order of diffAllocDims.
     */
    private String getValuesKeyCol(Row row) {
        HashSet<String> calSysDefaultDims = Sets.newHashSet("configuredcode","assist","tracknumber",
                "project","lot","costaccount","material","calorg","wbs");
        StringBuilder costDomainStr = new StringBuilder();
        String[] dims = this.diffAllocDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        Collections.sort(dimsKeys);
        for(String field:dimsKeys) {
            if(!calSysDefaultDims.contains(field)){
                continue;
            }
            costDomainStr.append(row.get(field));
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }
}
