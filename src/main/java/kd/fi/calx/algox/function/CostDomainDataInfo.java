/*
 * Holds the running state of one cost domain while its cost records are worked through: running
 * totals of quantity, cost and per-element cost, current unit costs, precisions, status flags, and
 * the identifiers of the domain read from a source row. The two-argument constructor seeds a zero
 * total for each cost element, reads organisation, cost account, material, period, precisions and
 * dimension data from the row, and then copies these identifiers into a new report holder. The two
 * map getters split their comma-separated name list and the matching value string on first call
 * and cache the result; getCalDimensionMap also overwrites the four dimension ids. The other
 * members are plain accessors over this shared state, and the collection getters hand out the live
 * objects, so callers change the domain state through them.
 */
package kd.fi.calx.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.CalRetroActiveInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.accounttype.CostAdjustInfo;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.report.CalOutRptHolder;

public class CostDomainDataInfo {
    private CalOutRptHolder holder;

    /**
     * Starts at 0 and is also reset to 0 by the two-argument constructor; it changes only through
     * the setter.
     */
    private Long recentCostId = 0L;// 缓存上一笔成本计算流水号

    // 当前成本域中的各成本要素总成本金额（Map<要素ID,总成本金额>）
    private Map<Long, BigDecimal> currentTotalElementCostMap = new HashMap<>(16);
    private BigDecimal currentTotalQty = BigDecimal.ZERO;    //当前成本域中的总数量
    private BigDecimal currentTotalCost = BigDecimal.ZERO;    //当前成本域中的总金额
    /**
     * Read from the row's "isEmptyRange" column by the two-argument constructor.
     */
    private boolean isEmptyRange;  //是否无范围核算维度

    /**
     * Defaults to 10 decimal places; the two-argument constructor replaces it with the row's
     * "priceprecision" value.
     */
    private int pricePrecision = 10;
    /**
     * Holds the row's "localcurrency" id once the two-argument constructor has run, and 0
     * otherwise.
     */
    private Long Currency = 0L;

    /**
     * Unlike the other precisions, the constructor does not read this one from the row, so it
     * stays at 10 unless the setter is called.
     */
    private int calPricePrecision = 10;    //计价精度
    /**
     * Quantity and amount precision default to 2 and are replaced by the row's "qtyprecision" and
     * "amtprecision" values in the two-argument constructor.
     */
    private int qtyPrecision = 2;    //数量精度
    private int amtPrecision = 2;

    /**
     * Zero until a caller sets it, so a domain that has priced nothing yet reports a unit cost of
     * 0.
     */
    private BigDecimal currentUnitCost = BigDecimal.ZERO;    //当前单位成本
    private Map<Long, BigDecimal> currentElementUnitCost = new HashMap<>();    //当前各成本要素单价（Map<要素ID,单价>）

    private boolean hasPriceFailed = false;// 成本域内是否报错
    private boolean hasPriceFailedBill = false;

    private Long rowId = null;
    private LocalRow row = null;//记录最近一笔
    private List<LocalRow> exceptionRow = new ArrayList<>();//异常记录
    private Map<Long, Object[]> toUpdatedRowMap = new HashMap<>();

    private Map<Long, Object[]> toUpdatedGroupRowMap = new HashMap<>(16);

    private Map<Long, CostAdjustInfo> adjustInfoMap = new HashMap<>();

    private List<LocalRow> tempInGroupRow = new ArrayList<>();// 临时记录每一笔出库是否可以成组核算

    //核算维度组成
    private long divideBasis;

    /**
     * Comma-separated field names with any trailing comma removed by the constructor;
     * getDivideBasisValueMap pairs the i-th name with the i-th "_"-separated part of
     * divideBasisValue.
     */
    private String divideBasisStr;

    private long calDimension;

    /**
     * Comma-separated dimension names; only assist, configuredcode, project and tracknumber are
     * turned into ids, and other names are still mapped in getCalDimensionMap.
     */
    private String calDimensionStr;
    /**
     * Dimension values in the same order as calDimensionStr, joined either by "_" or by "_@,";
     * getCalDimensionMap chooses the separator.
     */
    private String calDimensionValue;

    private long calRangeId;
    private long calOrgId;
    private long costAccountId;
    private long materialId;
    private Long periodId;

    private String divideBasisValue;
    /**
     * Stays null until getDivideBasisValueMap is first called, then is built once and reused.
     */
    private Map<String, String> divideBasisValueMap;
    /**
     * Stays null until getCalDimensionMap is first called, then is built once and reused.
     */
    private Map<String, String> calDimensionMap;

    /**
     * A value of 0 means the dimension has no value; the constructor turns a null column into 0,
     * and getCalDimensionMap can later replace it with a parsed id.
     */
    private Long assistId = 0L;
    private Long configuredcodeId = 0L;
    private Long projectId = 0L;
    private Long tracknumberId = 0L;
    private boolean isPriced = false;
    private boolean calbycostelement = false;
    /**
     * Taken as a string from the row's "costdomainid" column and passed to the report holder as
     * its domain key.
     */
    private String costDomainKey = "";
    /**
     * Has no setter, so callers fill it through the getter.
     */
    private Map<Long, BigDecimal> outAdjustCostMap = new HashMap<>(16);

    //支持追溯调整
    private boolean isCalRetroactiveRule = false;
    /**
     * Null until the setter is called, so readers of the getter must handle null.
     */
    private Map<Long, List<CalRetroActiveInfo>> entryIdCalSessionSetCalRetroMap = null;

    private boolean neg2pos = false;//期初结存是否负转正

    private int beginPrice = 1;
    private boolean beginAmtAllZero = true;// begin 是不是计价方式里面都是数量
    private boolean beginQtyAllZero = true;// begin 是不是计价方式里面都是金额
    private boolean inBillAllAmtZero = true;// 入库是否计价方式里面都是金额
    private boolean curUnitCostZero = false;// 入库如果全是金额，且为0时，单位成本也应该是0

    /**
     * Leaves holder null and skips initRptHolder, so getHolder returns null and setCalNumber
     * throws a NullPointerException until setHolder supplies a holder.
     */
    public CostDomainDataInfo() {
    }

    /**
     * Only the keys of elementMap are used, to seed the totals; the three precision columns are
     * unboxed into int fields, so the row must carry non-null values for them.
     */
    public CostDomainDataInfo(Map<Long, CostSubElement> elementMap, Row row) {
        holder = new CalOutRptHolder();
        recentCostId = 0L;
        // Giving each configured element an explicit zero lets callers add to its total without a
        // null check.
        for (Long elementId : elementMap.keySet()) {
            this.getCurrentTotalElementCostMap().put(elementId, BigDecimal.ZERO);
        }
        calOrgId = row.getLong("calorg");
        costAccountId = row.getLong("costaccount");
        materialId = row.getLong("material");
        amtPrecision = row.getInteger("amtprecision");
        pricePrecision = row.getInteger("priceprecision");
        qtyPrecision = row.getInteger("qtyprecision");
        Currency = row.getLong("localcurrency");
        periodId = row.getLong("periodid");

        calDimension = row.getLong("calDimension");
        calDimensionStr = row.getString("calDimensionStr");
        // A trailing comma is cut, for example "assist,project," becomes "assist,project", and the
        // trimmed string is what getCalDimensionMap later splits and pairs by index.
        if (!StringUtils.isEmpty(calDimensionStr) && calDimensionStr.endsWith(",")) {
            calDimensionStr = calDimensionStr.substring(0, calDimensionStr.length() - 1);
        }
        // 核算维度取值
        if (!StringUtils.isEmpty(calDimensionStr)) {
            String[] calDimensions = calDimensionStr.split(",");
            if (calDimensions != null && calDimensions.length > 0) {
                for (String calDimension : calDimensions) {
                    if (!StringUtils.isEmpty(calDimension)) {
                        if ("assist".equals(calDimension)) {
                            // A dimension listed in calDimensionStr is read from the column of the
                            // same name, and a null reading becomes 0 so the holder never receives
                            // a null id.
                            this.assistId = row.getLong(calDimension);
                            if (this.assistId == null) {
                                this.assistId = 0L;
                            }
                        } else if ("configuredcode".equals(calDimension)) {
                            this.configuredcodeId = row.getLong(calDimension);
                            if (this.configuredcodeId == null) {
                                this.configuredcodeId = 0L;
                            }
                        } else if ("project".equals(calDimension)) {
                            this.projectId = row.getLong(calDimension);
                            if (this.projectId == null) {
                                this.projectId = 0L;
                            }
                        } else if ("tracknumber".equals(calDimension)) {
                            this.tracknumberId = row.getLong(calDimension);
                            if (this.tracknumberId == null) {
                                this.tracknumberId = 0L;
                            }
                        }
                    }
                }
            }
        }
        calDimensionValue = row.getString("calDimensionValue");

        divideBasis = row.getLong("divideBasis");
        divideBasisStr = row.getString("divideBasisStr");
        // Unlike calDimensionStr there is no empty check here, so a null "divideBasisStr" column
        // makes endsWith throw a NullPointerException.
        if (divideBasisStr.endsWith(",")) {
            divideBasisStr = divideBasisStr.substring(0, divideBasisStr.length() - 1);
        }
        calRangeId = row.getLong("calRange");
        isEmptyRange = row.getBoolean("isEmptyRange");
        divideBasisValue = row.getString("divideBasisValue");
        costDomainKey = row.getString("costdomainid");
        // Has to run after every field above is assigned, because it copies them into the holder;
        // called earlier it would pass defaults such as 0 and null.
        initRptHolder();

    }

    /**
     * Example: with names "f1,f2" and values "101_#", the map is {f1=101}, because "#" marks a
     * missing value that is left out, so callers get null for f2. If the value string splits into
     * fewer parts than there are names, values[i] throws an ArrayIndexOutOfBoundsException.
     */
    public Map<String, String> getDivideBasisValueMap() {
        if (divideBasisValueMap == null) {
            String[] names = divideBasisStr.split(",");
            String[] values = divideBasisValue.split("_");
            divideBasisValueMap = new HashMap<>(names.length);
            for (int i = 0; i < names.length; i++) {
                String value = values[i];
                if (value.equals("#")) {
                    // 值为#时不放入，取值时需要自己处理
                    continue;
                }
                divideBasisValueMap.put(names[i], value);
            }
        }
        return divideBasisValueMap;
    }

    /**
     * Splits on "_@," when the value string contains it and on "_" otherwise, so "12_@,#" and
     * "12_#" both give ["12","#"]. Each non-empty name is paired with the value at the same index,
     * "#" values are skipped, and a null calDimensionStr throws a NullPointerException.
     */
    public Map<String, String> getCalDimensionMap() {
        if (calDimensionMap == null) {
            String[] names = calDimensionStr.split(",");
            String connector = "_";
            if (calDimensionValue.contains("_@,"))
                connector = "_@,";
            String[] values = calDimensionValue.split(connector);
            calDimensionMap = new HashMap<>(names.length);
            for (int i = 0; i < names.length; i++) {
                if (!StringUtils.isEmpty(names[i])) {
                    String value = values[i];
                    if ("assist".equals(names[i])) {
                        if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                            // A non-numeric value makes parseLong throw a NumberFormatException;
                            // the id fields change here, but the holder keeps the ids it got in
                            // the constructor.
                            this.assistId = Long.parseLong(value);
                        }
                    } else if ("configuredcode".equals(names[i])) {
                        if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                            this.configuredcodeId = Long.parseLong(value);
                        }
                    } else if ("project".equals(names[i])) {
                        if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                            this.projectId = Long.parseLong(value);
                        }
                    } else if ("tracknumber".equals(names[i])) {
                        if (!StringUtils.isEmpty(value) && !"#".equals(value)) {
                            this.tracknumberId = Long.parseLong(value);
                        }
                    }
                    if (value.equals("#")) {
                        // 值为#时不放入，取值时需要自己处理
                        continue;
                    }
                    calDimensionMap.put(names[i], value);
                }
            }
        }
        return calDimensionMap;
    }

    /**
     * The holder gets the constructor-time dimension ids; later changes from getCalDimensionMap do
     * not reach it, and the calculation number is set separately through setCalNumber.
     */
    private void initRptHolder() {
        holder.setCalDimensionID(calDimension);
        holder.setDivideBasisID(divideBasis);
        holder.setCalDimensionValue(calDimensionValue);
        holder.setAccountType(AccountTypeEnum.MOVEDAVG_INTIME.getValue());//默认移动平均
        holder.setCalOrgID(calOrgId);
        holder.setCostAccountID(costAccountId);
        holder.setMaterialID(materialId);
        holder.setPeriodID(periodId);
        holder.setCalRangeID(this.calRangeId);
        holder.setAssistId(assistId);
        holder.setConfiguredcodeId(configuredcodeId);
        holder.setProjectId(projectId);
        holder.setTracknumberId(tracknumberId);
        holder.setCostdomainkey(costDomainKey);
    }

    /**
     * Writes straight into the holder and is not stored on this object.
     */
    public void setCalNumber(String calNumber) {
        holder.setCalNumber(calNumber);
    }

    /**
     * Returns the live map, so a caller's put changes this domain's element totals directly.
     */
    public Map<Long, BigDecimal> getCurrentTotalElementCostMap() {
        return currentTotalElementCostMap;
    }

    /**
     * Replaces the map wholesale, so the zero seeds from the constructor are lost unless the new
     * map carries them.
     */
    public void setCurrentTotalElementCostMap(Map<Long, BigDecimal> currentTotalElementCostMap) {
        this.currentTotalElementCostMap = currentTotalElementCostMap;
    }

    public CalOutRptHolder getHolder() {
        return holder;
    }

    public void setHolder(CalOutRptHolder holder) {
        this.holder = holder;
    }

    public BigDecimal getCurrentTotalQty() {
        return currentTotalQty;
    }

    public void setCurrentTotalQty(BigDecimal currentTotalQty) {
        this.currentTotalQty = currentTotalQty;
    }

    public BigDecimal getCurrentTotalCost() {
        return currentTotalCost;
    }

    public void setCurrentTotalCost(BigDecimal currentTotalCost) {
        this.currentTotalCost = currentTotalCost;
    }

    public boolean isEmptyRange() {
        return isEmptyRange;
    }

    public void setEmptyRange(boolean isEmptyRange) {
        this.isEmptyRange = isEmptyRange;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public void setPricePrecision(int pricePrecision) {
        this.pricePrecision = pricePrecision;
    }

    public Long getCurrency() {
        return Currency;
    }

    public void setCurrency(Long currency) {
        Currency = currency;
    }

    public int getCalPricePrecision() {
        return calPricePrecision;
    }

    public void setCalPricePrecision(int calPricePrecision) {
        this.calPricePrecision = calPricePrecision;
    }

    public int getQtyPrecision() {
        return qtyPrecision;
    }

    public void setQtyPrecision(int qtyPrecision) {
        this.qtyPrecision = qtyPrecision;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public BigDecimal getCurrentUnitCost() {
        return currentUnitCost;
    }

    public void setCurrentUnitCost(BigDecimal currentUnitCost) {
        this.currentUnitCost = currentUnitCost;
    }

    public Map<Long, BigDecimal> getCurrentElementUnitCost() {
        return currentElementUnitCost;
    }

    public void setCurrentElementUnitCost(
            Map<Long, BigDecimal> currentElementUnitCost) {
        this.currentElementUnitCost = currentElementUnitCost;
    }

    public boolean isHasPriceFailed() {
        return hasPriceFailed;
    }

    public void setHasPriceFailed(boolean hasPriceFailed) {
        this.hasPriceFailed = hasPriceFailed;
    }

    public Long getRowId() {
        return rowId;
    }

    public void setRowId(Long rowId) {
        this.rowId = rowId;
    }

    public LocalRow getRow() {
        return row;
    }

    public void setRow(LocalRow row) {
        this.row = row;
    }

    public List<LocalRow> getExceptionRow() {
        return exceptionRow;
    }

    public void setExceptionRow(List<LocalRow> exceptionRow) {
        this.exceptionRow = exceptionRow;
    }

    public Map<Long, Object[]> getToUpdatedRowMap() {
        return toUpdatedRowMap;
    }

    public void setToUpdatedRowMap(Map<Long, Object[]> toUpdatedRowMap) {
        this.toUpdatedRowMap = toUpdatedRowMap;
    }

    public Map<Long, Object[]> getToUpdatedGroupRowMap() {
        return toUpdatedGroupRowMap;
    }

    public void setToUpdatedGroupRowMap(Map<Long, Object[]> toUpdatedGroupRowMap) {
        this.toUpdatedGroupRowMap = toUpdatedGroupRowMap;
    }

    public Map<Long, CostAdjustInfo> getAdjustInfoMap() {
        return adjustInfoMap;
    }

    public void setAdjustInfoMap(Map<Long, CostAdjustInfo> adjustInfoMap) {
        this.adjustInfoMap = adjustInfoMap;
    }

    public List<LocalRow> getTempInGroupRow() {
        return tempInGroupRow;
    }

    public void setTempInGroupRow(List<LocalRow> tempInGroupRow) {
        this.tempInGroupRow = tempInGroupRow;
    }

    public boolean isHasPriceFailedBill() {
        return hasPriceFailedBill;
    }

    public void setHasPriceFailedBill(boolean hasPriceFailedBill) {
        this.hasPriceFailedBill = hasPriceFailedBill;
    }

    public Long getRecentCostId() {
        return recentCostId;
    }

    public void setRecentCostId(Long recentCostId) {
        this.recentCostId = recentCostId;
    }

    /**
     * Material, calculation range, cost account and organisation ids have getters only and are
     * fixed once the constructor runs.
     */
    public long getMaterialId() {
        return materialId;
    }

    public long getCalRangeId() {
        return calRangeId;
    }


    public long getCostAccountId() {
        return costAccountId;
    }

    public boolean isPriced() {
        return isPriced;
    }

    public void setPriced(boolean isPriced) {
        this.isPriced = isPriced;
    }

    public boolean isCalbycostelement() {
        return calbycostelement;
    }

    public void setCalbycostelement(boolean calbycostelement) {
        this.calbycostelement = calbycostelement;
    }

    /**
     * Boxes the primitive organisation id, so this getter never returns null.
     */
    public Long getCalOrgId() {
        return calOrgId;
    }

    public Map<Long, BigDecimal> getOutAdjustCostMap() {
        return outAdjustCostMap;
    }

    public boolean isCalRetroactiveRule() {
        return isCalRetroactiveRule;
    }

    public void setCalRetroactiveRule(boolean calRetroactiveRule) {
        isCalRetroactiveRule = calRetroactiveRule;
    }

    public Map<Long, List<CalRetroActiveInfo>> getEntryIdCalSessionSetCalRetroMap() {
        return entryIdCalSessionSetCalRetroMap;
    }

    public void setEntryIdCalSessionSetCalRetroMap(
            Map<Long, List<CalRetroActiveInfo>> entryIdCalSessionSetCalRetroMap) {
        this.entryIdCalSessionSetCalRetroMap = entryIdCalSessionSetCalRetroMap;
    }

    public boolean isNeg2pos() {
        return neg2pos;
    }

    public void setNeg2pos(boolean neg2pos) {
        this.neg2pos = neg2pos;
    }

    public int getBeginPrice() {
        return beginPrice;
    }

    public void setBeginPrice(int beginPrice) {
        this.beginPrice = beginPrice;
    }

    public boolean isBeginAmtAllZero() {
        return beginAmtAllZero;
    }

    public void setBeginAmtAllZero(boolean beginAmtAllZero) {
        this.beginAmtAllZero = beginAmtAllZero;
    }

    public boolean isBeginQtyAllZero() {
        return beginQtyAllZero;
    }

    public void setBeginQtyAllZero(boolean beginQtyAllZero) {
        this.beginQtyAllZero = beginQtyAllZero;
    }

    public boolean isInBillAllAmtZero() {
        return inBillAllAmtZero;
    }

    public void setInBillAllAmtZero(boolean inBillAllAmtZero) {
        this.inBillAllAmtZero = inBillAllAmtZero;
    }

    public boolean isCurUnitCostZero() {
        return curUnitCostZero;
    }

    public void setCurUnitCostZero(boolean curUnitCostZero) {
        this.curUnitCostZero = curUnitCostZero;
    }
}
