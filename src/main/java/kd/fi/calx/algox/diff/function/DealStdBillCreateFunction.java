/*
 * Turns each group of difference rows for one dimension key into a saved standard cost difference
 * bill and emits the bill id. reduce first sums the ddiff_* amounts per cost subelement and
 * remembers each subelement's cost element. It then builds one entry whose subentries carry those
 * sums. It looks up the head data for the key in billHeadData, fills the head and entry fields and
 * saves the bill. An empty group, a zero total or a key without head data emits nothing, and every
 * emitted row has the single stdId column of targetRowMeta.
 */
package kd.fi.calx.algox.diff.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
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

/**
 * 尾差处理：结存数量为0且无出库单据的维度，生成标准成本差异单结转剩余差异。
 * <p>
 * Each group is one dimension key whose balance quantity is zero and which has no outbound entry
 * to take its tail. The whole remaining difference of the key (ddiff_* per cost subelement) goes
 * out on one standard cost difference bill with one entry and one subentry per subelement; the
 * saved bill id is emitted.
 */
public class DealStdBillCreateFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -4725806147370128396L;

    /**
     * Entry-level difference columns. The row and subentry columns have the same names with a
     * leading "d", so diff_g is read from and written to ddiff_g.
     */
    private static String[] entryDiffField = {"diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r", "diff_m",
            "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};

    /**
     * Shared static layout of the emitted rows: one long column holding the saved bill id.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[] {new Field("stdId", DataType.LongType)});

    /**
     * Layout of the input rows, used to find every field by name.
     */
    public RowMeta rowMeta;

    /**
     * Head data per dimension key. The key is the first row's diffAllocDims values joined with "@"
     * in the order of diffAllocDims.
     */
    public Map<String, String> billHeadData;

    /**
     * Comma-separated field names that make up the bill key; each name is looked up in rowMeta.
     */
    public String diffAllocDims;

    /**
     * Upper bound for the bill's book and business dates.
     */
    public Date endDate;

    public Long periodId;

    /**
     * When true, a subelement whose differences are all zero gets no subentry.
     */
    public Boolean balCompress;

    public DealStdBillCreateFunction(RowMeta rowMeta, Date endDate, Long periodId, Map<String, String> billHeadData,
            String diffAllocDims, boolean balCompress) {
        this.rowMeta = rowMeta;
        this.endDate = endDate;
        this.periodId = periodId;
        this.billHeadData = billHeadData;
        this.diffAllocDims = diffAllocDims;
        this.balCompress = balCompress;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        //<子要素,要素>, <子要素,<类型,值>>
        Map<Long, Long> costElementMap = new LinkedHashMap<>(25);
        // LinkedHashMap keeps subelements in first-seen order, and that order becomes the subentry
        // order.
        Map<Long, Map<String, BigDecimal>> diffMap = new LinkedHashMap<>(25);
        // Only the first row supplies the key and the dimension values copied to the entry, so the
        // rows of a group are taken to share them.
        RowX firstRow = null;
        // Rows of one subelement are summed; without an outbound entry nothing has left the key,
        // so the remaining difference is the key's whole difference.
        for (RowX row : rows) {
            if (firstRow == null) {
                firstRow = row;
            }
            Long costSubElement = row.getLong(rowMeta.getFieldIndex("costsubelement"));
            // If several rows of one subelement name different cost elements, the last row read
            // wins.
            costElementMap.put(costSubElement, row.getLong(rowMeta.getFieldIndex("costelement")));
            Map<String, BigDecimal> subDiff = diffMap.computeIfAbsent(costSubElement, k -> new LinkedHashMap<>(16));
            for (String field : entryDiffField) {
                // Example: two rows with ddiff_g 10 and null add up to 10 for diff_g, because a
                // null counts as zero.
                BigDecimal diff = getZeroValue(row, "d" + field);
                subDiff.merge(field, diff, BigDecimal::add);
            }
        }
        // An empty group makes no bill.
        if (firstRow == null) {
            return;
        }

        //构建 标准成本调整单表头 明细 子明细部分
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        // A bill always has exactly one entry, with seq 1, and all subentries hang off that entry.
        DynamicObject entry = entryEntity.addNew();
        entry.set("seq", 1);
        BigDecimal totalDiff = BigDecimal.ZERO;
        DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
        for (Map.Entry<Long, Map<String, BigDecimal>> subDiff : diffMap.entrySet()) {
            Long subElement = subDiff.getKey();
            BigDecimal subTotalDiff = BigDecimal.ZERO;
            boolean subDiffIsZero = true;
            for (String field : entryDiffField) {
                BigDecimal diff = subDiff.getValue().get(field);
                // compareTo is used rather than equals, so 0.00 counts as zero.
                if (BigDecimal.ZERO.compareTo(diff) != 0) {
                    subDiffIsZero = false;
                }
                subTotalDiff = subTotalDiff.add(diff);
            }
            // With balance compression on, a subentry without any difference is not written.
            if (balCompress && subDiffIsZero) {
                continue;
            }
            DynamicObject subEntry = subEntryEntity.addNew();
            subEntry.set("costelement", costElementMap.get(subElement));
            subEntry.set("costsubelement", subElement);
            subEntry.set("costelement_id", costElementMap.get(subElement));
            subEntry.set("costsubelement_id", subElement);
            // Each subelement's amounts are also added into the entry's matching diff_* column, so
            // the entry columns accumulate the written subentries.
            for (String field : entryDiffField) {
                BigDecimal diff = subDiff.getValue().get(field);
                subEntry.set("d" + field, diff);
                entry.set(field, entry.getBigDecimal(field).add(diff));
            }
            // sub_adjustamt is the sum over all types; for example, diff_g 10 and diff_h -4 give
            // 6.
            subEntry.set("sub_adjustamt", subTotalDiff);
            totalDiff = totalDiff.add(subTotalDiff);
        }
        // A key whose differences sum to zero needs no bill.
        if (totalDiff.compareTo(BigDecimal.ZERO) == 0) {
            // The total can be zero while single subelements are not, for example +5 on one and -5
            // on another; then no bill is made.
            return;
        }
        StringBuilder key = new StringBuilder();
        for (String field : diffAllocDims.split(",")) {
            key.append(firstRow.getString(rowMeta.getFieldIndex(field))).append("@");
        }
        // Drops the trailing "@". For example, dims "material,lot" with values 1001 and L1 give
        // the key 1001@L1.
        String mapKey = key.substring(0, key.length() - 1);
        String value = billHeadData.get(mapKey);
        // A key without head data produces no bill and emits nothing.
        if (value == null) {
            return;
        }
        // Head data is an "@"-joined list: org, account, currency, storage org, material, base unit,
        // inventory type, inventory status, owner, range, dimension, period, warehouse, location,
        // stock type, task id.
        String[] values = value.split("@");
        // One new id serves as the bill id, as the suffix of the bill number and as the emitted
        // value.
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1);
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        // Book and business dates are the current time capped at the period end date.
        if (now.after(endDate)) {
            now = endDate;
        }
        stdCostDiffBillObj.set("id", ids[0]);
        stdCostDiffBillObj.set("billno", "CBTZ" + ids[0]);
        // The head ids come from values 0 to 2 and the task id from value 15, so a head string
        // with fewer than 16 parts throws an index error here.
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
        // createtime and auditdate use the real current time, not the capped date.
        stdCostDiffBillObj.set("createtime", new Date());
        stdCostDiffBillObj.set("auditdate", new Date());
        stdCostDiffBillObj.set("calstatus", "A");
        stdCostDiffBillObj.set("billtype", 452682831861140480L);
        stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由调差生成", "DealStdBillCreateFunction_1",
                "fi-calx-algox", new Object[0]));
        stdCostDiffBillObj.set("taskid", Long.valueOf(values[15]));

        // The entry's dimension ids come from values 3 to 14, in the head-data order.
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
        // Dimension fields that exist on the entry are copied from the first row; lot is text.
        for (String field : diffAllocDims.split(",")) {
            if (entry.containsProperty(field)) {
                if ("lot".equals(field)) {
                    entry.set(field, firstRow.getString(rowMeta.getFieldIndex(field)));
                } else {
                    // Every dimension other than lot is read as a long id.
                    entry.set(field, firstRow.getLong(rowMeta.getFieldIndex(field)));
                }
            }
        }
        // Each non-empty key saves its own bill inside reduce before its id is emitted.
        SaveServiceHelper.save(new DynamicObject[] {stdCostDiffBillObj});
        // The emitted row matches targetRowMeta, with stdId at index 0.
        RowX colRow = new RowX(1);
        colRow.set(0, ids[0]);
        collector.collect(colRow);
    }

    /**
     * A null value counts as zero.
     */
    private BigDecimal getZeroValue(RowX row, String field) {
        BigDecimal value = row.getBigDecimal(rowMeta.getFieldIndex(field));
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }
}
