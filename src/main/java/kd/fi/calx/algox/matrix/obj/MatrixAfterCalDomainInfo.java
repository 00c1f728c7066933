/*
 * Collects, one report row at a time, what a cost domain's report needs after the matrix
 * calculation, then turns the per-sub-element amounts into totals. Every row reader looks up
 * columns by name in this object's rowMeta, so setRowMeta must be called first. A missing column
 * yields null, or zero for amounts. The row methods fill shared sets and maps that drop repeated
 * rows. calEleCost2SumCost then sums the maps, and endSubNotCalBill takes the bills that were not
 * calculated back out of the ending balance and sums again. Detail arrays build up in billDtlMap
 * and are read out through getBillDtls.
 */
package kd.fi.calx.algox.matrix.obj;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.RptErrorTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * 矩阵计算后一个成本域的报告信息：成本域基本信息、期初/入库/出库/期末的数量与各成本子要素金额、
 * 取价结果、单价类型、未参与计算的单据及方程组明细。
 * <p>
 * The report rows of a domain repeat once per sub-element and, with the detail report, once per
 * bill row, so the sums are taken once per sub-element and the details once per bill row. The
 * quantities are the same for every sub-element of a domain and are taken from the first one.
 * Detail arrays follow the column order of the matrix detail table; their first two slots (id and
 * report id) are filled when the report is written.
 */
public class MatrixAfterCalDomainInfo implements Serializable {

    private static final long serialVersionUID = 2907843187329402275L;

    /** 方程组明细列数 */
    private static final int DTL_SIZE = 26;

    /**
     * Column layout of the incoming rows. Every get helper resolves field names through it, so
     * before setRowMeta it is null and any row method throws NullPointerException.
     */
    private RowMeta rowMeta;

    // 基本信息
    private Long calOrgId;
    private Long accountId;
    private String domainKey;
    private Long materialId;
    private Long periodId;
    private String sortListId;
    /**
     * These defaults are kept when the first row has no precision column or holds null there.
     */
    private int amtPrecision = 2;
    private int pricePrecision = 10;
    private int qtyPrecision = 4;
    private boolean calByElement;

    // 成本域数量
    private BigDecimal beginQty = BigDecimal.ZERO;
    private BigDecimal inQty = BigDecimal.ZERO;
    private BigDecimal outQty = BigDecimal.ZERO;
    private BigDecimal endQty = BigDecimal.ZERO;

    // 各成本子要素金额
    private final Map<Long, BigDecimal> eleIdBeginCostMap = new LinkedHashMap<>(8);
    private final Map<Long, BigDecimal> eleIdInCostMap = new LinkedHashMap<>(8);
    private final Map<Long, BigDecimal> eleIdOutCostMap = new LinkedHashMap<>(8);
    private final Map<Long, BigDecimal> eleIdEndCostMap = new LinkedHashMap<>(8);

    // 合计
    private BigDecimal totalBeginCost = BigDecimal.ZERO;
    private BigDecimal totalInCost = BigDecimal.ZERO;
    private BigDecimal totalOutCost = BigDecimal.ZERO;
    private BigDecimal totalEndCost = BigDecimal.ZERO;
    private BigDecimal totalEndQty = BigDecimal.ZERO;

    // 未参与计算的单据：出库为正，入库为负
    private BigDecimal notCalOutQty = BigDecimal.ZERO;
    private final Map<Long, BigDecimal> eleIdNotCalOutCostMap = new LinkedHashMap<>(8);
    /**
     * Keys are entryId + "_" + subElementId, so a bill row repeated for the same sub-element
     * counts once.
     */
    private final Set<String> notCalKeys = new HashSet<>(16);
    /**
     * Entries whose quantity is already in notCalOutQty; this stops a quantity from being added
     * once per sub-element.
     */
    private final Set<Long> notCalEntryIds = new HashSet<>(16);

    private CostPriceResultInfo priceInfo;
    private String rptErrorType;

    /**
     * Sub-elements already summed. Its size also tells setMatrixSumCostInfo when the first new
     * sub-element arrives.
     */
    private final Set<Long> sumSubEleIds = new HashSet<>(8);
    /**
     * Keyed by entryId_subElementId_matrixType. The LinkedHashMap keeps each key's first insertion
     * position even when a later row replaces the value.
     */
    private final Map<String, Object[]> billDtlMap = new LinkedHashMap<>(16);

    /**
     * 成本域基本信息，取自第一行
     */
    public void setMatrixComInfo(MatrixAfterCalDomainInfo domainInfo, RowX row) {
        // Reads columns through this object's rowMeta but writes into the domainInfo argument.
        domainInfo.calOrgId = getLong(row, "calorg");
        domainInfo.accountId = getLong(row, "costaccount");
        domainInfo.domainKey = getString(row, "domainid");
        domainInfo.materialId = getLong(row, "material");
        domainInfo.periodId = getLong(row, "periodid");
        domainInfo.sortListId = getString(row, "dysortlistid");
        Integer amt = getInteger(row, "amtprecision");
        if (amt != null) {
            domainInfo.amtPrecision = amt;
        }
        Integer price = getInteger(row, "priceprecision");
        if (price != null) {
            domainInfo.pricePrecision = price;
        }
        Integer qty = getInteger(row, "qtyprecision");
        if (qty != null) {
            domainInfo.qtyPrecision = qty;
        }
    }

    /**
     * 取价结果（第一条非空的取价信息）与是否按成本要素核算
     */
    public void setPriceInfo(CommonInfo commonInfo, RowX row) {
        // Refreshed on every call once accountId is known. If setMatrixComInfo has not filled
        // accountId first, calByElement stays false.
        if (accountId != null) {
            calByElement = commonInfo.getParamCache().isCalByElement(accountId);
        }
        // Only the first row with a non-empty priceinfostr is parsed from JSON; later rows are
        // ignored even if their text differs.
        if (priceInfo != null) {
            return;
        }
        String priceInfoStr = getString(row, "priceinfostr");
        if (StringUtils.isNotEmpty(priceInfoStr)) {
            priceInfo = SerializationUtils.fromJsonString(priceInfoStr, CostPriceResultInfo.class);
        }
    }

    /**
     * 按成本子要素汇总期初、入库、出库、期末，每个子要素只取一次
     */
    public void setMatrixSumCostInfo(MatrixAfterCalDomainInfo domainInfo, RowX row) {
        Long subElementId = getLong(row, "subelementid");
        // Set.add returns false for a sub-element seen before, so its repeated rows (one per bill
        // row in the detail report) are skipped; rows without a subelementid are skipped too.
        if (subElementId == null || !domainInfo.sumSubEleIds.add(subElementId)) {
            return;
        }
        // Quantities are read only when the first new sub-element arrives. Example: begin 10, in 5
        // and out 3 give endQty 10 + 5 - 3 = 12.
        if (domainInfo.sumSubEleIds.size() == 1) {
            domainInfo.beginQty = getBigDecimal(row, "beginqty");
            domainInfo.inQty = getBigDecimal(row, "inqty");
            domainInfo.outQty = getBigDecimal(row, "outqty");
            domainInfo.endQty = domainInfo.beginQty.add(domainInfo.inQty).subtract(domainInfo.outQty);
        }
        BigDecimal beginCost = getBigDecimal(row, "begincost");
        // Example: begin 100, fixedin 20 and tranin 30 give an in cost of 50; fixedout 10, outcost
        // 40 and tranout 0 give an out cost of 50; the ending cost is 100 + 50 - 50 = 100.
        BigDecimal inCost = getBigDecimal(row, "fixedincost").add(getBigDecimal(row, "tranincost"));
        BigDecimal outCost = getBigDecimal(row, "fixedoutcost").add(getBigDecimal(row, "outcost")).add(getBigDecimal(row, "tranoutcost"));
        domainInfo.eleIdBeginCostMap.put(subElementId, beginCost);
        domainInfo.eleIdInCostMap.put(subElementId, inCost);
        domainInfo.eleIdOutCostMap.put(subElementId, outCost);
        domainInfo.eleIdEndCostMap.put(subElementId, beginCost.add(inCost).subtract(outCost));
    }

    /**
     * 明细报告中本次未参与计算的单据，按分录与子要素各取一次；出库计正，入库计负
     */
    public void setMatrixNotCalInfo(CommonInfo commonInfo, MatrixAfterCalDomainInfo domainInfo, RowX row) {
        // Without the detail report the not-calculated totals stay zero and endSubNotCalBill does
        // nothing.
        if (!new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo)) {
            return;
        }
        if (!MatrixTypeEnum.NOTCAL.getValue().equals(getString(row, "matrixtype"))) {
            return;
        }
        Long entryId = getLong(row, "entryid");
        Long subElementId = getLong(row, "subelementid");
        if (!domainInfo.notCalKeys.add(entryId + "_" + subElementId)) {
            return;
        }
        // A queuetype of "1" marks an out-queue row. Example: an out bill of 2 units costing 20
        // adds +2/+20, and an in bill of 3 units costing 30 adds -3/-30, leaving notCalOutQty at
        // -1.
        boolean outQueue = "1".equals(getString(row, "queuetype"));
        BigDecimal qty = getBigDecimal(row, "baseqty");
        BigDecimal cost = getBigDecimal(row, "cost");
        if (!outQueue) {
            qty = qty.negate();
            cost = cost.negate();
        }
        // 数量按分录计一次（取第一个子要素）
        if (domainInfo.notCalEntryIds.add(entryId)) {
            domainInfo.notCalOutQty = domainInfo.notCalOutQty.add(qty);
        }
        BigDecimal eleCost = domainInfo.eleIdNotCalOutCostMap.get(subElementId);
        // Unlike quantity, cost accumulates per sub-element across all entries.
        domainInfo.eleIdNotCalOutCostMap.put(subElementId, eleCost == null ? cost : eleCost.add(cost));
    }

    /**
     * 方程组明细，每条单据行（分录+子要素+矩阵类型）一条，后出现的覆盖先出现的
     */
    public void addBillDtl(CommonInfo commonInfo, RowX row) {
        // Without these two columns no key can be built, so the row is dropped before any other
        // lookup.
        if (rowMeta.getFieldIndex("matrixtype", false) < 0 || rowMeta.getFieldIndex("entryid", false) < 0) {
            return;
        }
        String matrixTypeValue = getString(row, "matrixtype");
        Long entryId = getLong(row, "entryid");
        if (StringUtils.isEmpty(matrixTypeValue) || entryId == null) {
            return;
        }
        MatrixTypeEnum matrixType = MatrixTypeEnum.getByValue(matrixTypeValue);
        boolean outQueue = "1".equals(getString(row, "queuetype"));
        BigDecimal qty = getBigDecimal(row, "baseqty");
        BigDecimal cost = getBigDecimal(row, "cost");
        BigDecimal unitCost = getBigDecimal(row, "sub_unitactualcost");
        // When getByValue finds no matrix type, the direction falls back to the queue: an
        // out-queue row counts as out and any other row as in.
        boolean isIn = matrixType == null ? !outQueue : matrixType.isIn();
        if (isIn && outQueue) {
            // 出库单据作为入库参与加权时按负数入库
            qty = qty.negate();
            cost = cost.negate();
        }
        // Slots 0 and 1 stay null here. Slots 9-11 hold the in side and slots 12-14 the out side,
        // and the unused side is zero.
        Object[] dtl = new Object[DTL_SIZE];
        dtl[2] = matrixTypeValue;
        dtl[3] = getString(row, "billno");
        dtl[4] = toTimestamp(getDate(row, "bizdate"));
        dtl[5] = toTimestamp(getDate(row, "auditdate"));
        dtl[6] = getLong(row, "subelementid");
        dtl[7] = getLong(row, "baseunit");
        dtl[8] = getLong(row, "localcurrency");
        dtl[9] = isIn ? qty : BigDecimal.ZERO;
        dtl[10] = isIn ? unitCost : BigDecimal.ZERO;
        dtl[11] = isIn ? cost : BigDecimal.ZERO;
        dtl[12] = isIn ? BigDecimal.ZERO : qty;
        dtl[13] = isIn ? BigDecimal.ZERO : unitCost;
        dtl[14] = isIn ? BigDecimal.ZERO : cost;
        // Domain, period, account, sort list and material come from this instance, so
        // setMatrixComInfo must already have filled this same object.
        dtl[15] = domainKey;
        dtl[16] = periodId;
        dtl[17] = accountId;
        dtl[18] = toTimestamp(commonInfo.getCalOutTime());
        dtl[19] = entryId;
        dtl[20] = sortListId;
        // A rowtype of "2" points the detail at the adjustment bill entity; any other value points
        // it at the cost record.
        dtl[21] = "2".equals(getString(row, "rowtype")) ? "cal_costadjustbill" : "cal_costrecord";
        dtl[22] = joinRemark(getString(row, "calremark"), getString(row, "adjinfo"));
        String priceSource = getString(row, "costpricesourcetype");
        // The source type wins; the plain source is used only when the type is empty.
        dtl[23] = StringUtils.isEmpty(priceSource) ? getString(row, "costpricesource") : priceSource;
        dtl[24] = materialId;
        dtl[25] = getString(row, "billtypename");
        // A later row with the same entry, sub-element and matrix type replaces the earlier array.
        billDtlMap.put(entryId + "_" + dtl[6] + "_" + matrixTypeValue, dtl);
    }

    /**
     * 期末差额调整单的明细：调整金额计入出库，每个有调整金额的子要素一条
     */
    public void addBillDtlByAdj(CommonInfo commonInfo, CostAdjustInfo adjustInfo) {
        // Walks the sub-elements of the ending costs, so setMatrixSumCostInfo must have run first;
        // a sub-element absent from that map gets no adjustment row even if it has an adjustment.
        for (Long subElementId : eleIdEndCostMap.keySet()) {
            BigDecimal adjustCost = adjustInfo.getAdjustCost(subElementId);
            if (adjustCost.signum() == 0) {
                continue;
            }
            Object[] dtl = new Object[DTL_SIZE];
            dtl[2] = MatrixTypeEnum.ENDADJ.getValue();
            dtl[3] = adjustInfo.getBillNo();
            dtl[4] = toTimestamp(adjustInfo.getBizDate());
            dtl[5] = toTimestamp(adjustInfo.getAuditDate());
            dtl[6] = subElementId;
            // Adjustment rows carry no unit, currency, quantity or unit cost; only the out cost
            // slot holds the amount.
            dtl[7] = 0L;
            dtl[8] = 0L;
            dtl[9] = BigDecimal.ZERO;
            dtl[10] = BigDecimal.ZERO;
            dtl[11] = BigDecimal.ZERO;
            dtl[12] = BigDecimal.ZERO;
            dtl[13] = BigDecimal.ZERO;
            dtl[14] = adjustCost;
            dtl[15] = domainKey;
            dtl[16] = periodId;
            dtl[17] = accountId;
            dtl[18] = toTimestamp(commonInfo.getCalOutTime());
            dtl[19] = adjustInfo.getCostAdjustEntryId();
            dtl[20] = sortListId;
            dtl[21] = "cal_costadjustbill";
            dtl[22] = MatrixTypeEnum.ENDADJ.getName();
            dtl[23] = "";
            dtl[24] = materialId;
            dtl[25] = MatrixTypeEnum.ENDADJ.getName();
            // Uses the same key form as addBillDtl, so it replaces any bill row with the same
            // entry id, sub-element and ENDADJ type.
            billDtlMap.put(adjustInfo.getCostAdjustEntryId() + "_" + subElementId + "_" + dtl[2], dtl);
        }
    }

    /**
     * 单价类型取最需关注的一种：负单价优先于零单价，零单价优先于正单价
     */
    public void setRptErrorType(RowX row) {
        String rowErrorType = getString(row, "rpterrortype");
        if (StringUtils.isEmpty(rowErrorType)) {
            return;
        }
        // Only a strictly higher level replaces the current type, so among equal levels the first
        // is kept. Example: zero then negative ends as negative; negative then zero stays
        // negative.
        if (rptErrorType == null || getErrorLevel(rowErrorType) > getErrorLevel(rptErrorType)) {
            rptErrorType = rowErrorType;
        }
    }

    /**
     * 成本子要素金额汇总为合计金额
     */
    public void calEleCost2SumCost() {
        // Recomputed from scratch on every call, which lets endSubNotCalBill call it again after
        // it changes the maps.
        totalBeginCost = sum(eleIdBeginCostMap);
        totalInCost = sum(eleIdInCostMap);
        totalOutCost = sum(eleIdOutCostMap);
        totalEndCost = sum(eleIdEndCostMap);
        // Copies endQty as it stands, so it includes the not-calculated deduction only after
        // endSubNotCalBill.
        totalEndQty = endQty;
    }

    /**
     * 期末结存扣减本次未参与计算的单据（出库减少结存，入库增加结存），再重新汇总
     */
    public void endSubNotCalBill(CommonInfo commonInfo) {
        if (!new MatrixDesignCostHelper().isWriteDtlRpt(commonInfo) || notCalKeys.isEmpty()) {
            return;
        }
        // Example: endQty 12 with notCalOutQty -1 becomes 13, because an in bill that was not
        // calculated adds back to the balance.
        endQty = endQty.subtract(notCalOutQty);
        for (Map.Entry<Long, BigDecimal> entry : eleIdNotCalOutCostMap.entrySet()) {
            BigDecimal endCost = eleIdEndCostMap.get(entry.getKey());
            // A sub-element that has only not-calculated cost starts from zero, so its ending cost
            // becomes the negated not-calculated amount.
            endCost = endCost == null ? BigDecimal.ZERO : endCost;
            eleIdEndCostMap.put(entry.getKey(), endCost.subtract(entry.getValue()));
        }
        calEleCost2SumCost();
    }

    /**
     * Types other than the two listed rank 0, so any non-empty type can still become the first
     * rptErrorType.
     */
    private int getErrorLevel(String errorType) {
        if (RptErrorTypeEnum.AVG_NEG_PRICE.getValue().equals(errorType)) {
            return 2;
        }
        if (RptErrorTypeEnum.AVG_ZERO_PRICE.getValue().equals(errorType)) {
            return 1;
        }
        return 0;
    }

    /**
     * Null values are skipped, and an empty map gives zero.
     */
    private BigDecimal sum(Map<Long, BigDecimal> map) {
        BigDecimal total = BigDecimal.ZERO;
        for (BigDecimal value : map.values()) {
            if (value != null) {
                total = total.add(value);
            }
        }
        return total;
    }

    /**
     * Example: remark "a" and adjInfo "b" give "a,b"; with only one of them the result is that
     * one; with neither it is an empty string.
     */
    private String joinRemark(String remark, String adjInfo) {
        List<String> remarks = new ArrayList<>(2);
        if (StringUtils.isNotEmpty(remark)) {
            remarks.add(remark);
        }
        if (StringUtils.isNotEmpty(adjInfo)) {
            remarks.add(adjInfo);
        }
        return String.join(",", remarks);
    }

    private Timestamp toTimestamp(Date date) {
        // A null date stays null, so the detail column is left empty.
        return date == null ? null : new Timestamp(date.getTime());
    }

    private String getString(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : row.getString(index);
    }

    private Long getLong(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : row.getLong(index);
    }

    private Integer getInteger(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : row.getInteger(index);
    }

    private Date getDate(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        return index < 0 ? null : row.getDate(index);
    }

    /**
     * A missing column or a null value becomes zero, so the callers' add, subtract and negate
     * calls never meet null.
     */
    private BigDecimal getBigDecimal(RowX row, String field) {
        int index = rowMeta.getFieldIndex(field, false);
        BigDecimal value = index < 0 ? null : row.getBigDecimal(index);
        return value == null ? BigDecimal.ZERO : value;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getDomainKey() {
        return domainKey;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public int getQtyPrecision() {
        return qtyPrecision;
    }

    public boolean isCalByElement() {
        return calByElement;
    }

    public BigDecimal getBeginQty() {
        return beginQty;
    }

    public BigDecimal getInQty() {
        return inQty;
    }

    public BigDecimal getOutQty() {
        return outQty;
    }

    /**
     * Returns the live map, not a copy. Changes made by a caller alter what later sums see.
     */
    public Map<Long, BigDecimal> getEleIdBeginCostMap() {
        return eleIdBeginCostMap;
    }

    public Map<Long, BigDecimal> getEleIdInCostMap() {
        return eleIdInCostMap;
    }

    public Map<Long, BigDecimal> getEleIdOutCostMap() {
        return eleIdOutCostMap;
    }

    public Map<Long, BigDecimal> getEleIdEndCostMap() {
        return eleIdEndCostMap;
    }

    public BigDecimal getTotalBeginCost() {
        return totalBeginCost;
    }

    public BigDecimal getTotalInCost() {
        return totalInCost;
    }

    public BigDecimal getTotalOutCost() {
        return totalOutCost;
    }

    /**
     * Overwritten by the next calEleCost2SumCost call, which recomputes the total from
     * eleIdOutCostMap.
     */
    public void setTotalOutCost(BigDecimal totalOutCost) {
        this.totalOutCost = totalOutCost;
    }

    public BigDecimal getTotalEndCost() {
        return totalEndCost;
    }

    public BigDecimal getTotalEndQty() {
        return totalEndQty;
    }

    public CostPriceResultInfo getPriceInfo() {
        return priceInfo;
    }

    public String getRptErrorType() {
        return rptErrorType;
    }

    public List<Object[]> getBillDtls() {
        // Builds a new list on each call, but the arrays in it are the same objects held in
        // billDtlMap, so filling slots 0 and 1 through the list also changes them here.
        return new ArrayList<>(billDtlMap.values());
    }
}
