/*
 * Holds one row of inventory cost calculation: bill and entry identifiers, quantity, signs,
 * precisions, and cost kept three ways. Costs are kept per sub-element id in costAmt, per
 * entry-cost name such as "materialcost" in entryCostAmt, and as actualCost with unit costs. The
 * setCost methods round amounts into these maps. The refresh methods either roll element costs up
 * into entry-cost totals and the row total, or fold entry-cost totals into one default element.
 * setPriceResult applies priced unit costs once, guarded by isCostDetermined. amtprecision,
 * priceprecision and baseqty must be set before any cost setter or refresh runs.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.groupbill.CalXProfitAddPriceHelper;
import kd.fi.calx.algox.helper.CostRecCalParamHelper;

/**
 * 存货核算算法使用的行数据
 */
public class LocalRow {
	/**
	 * Sub-element key that receives the whole row cost when refreshDirectActualCost takes its
	 * non-element branch, so costAmt then holds a single entry under this key.
	 */
	public static final long DEFAULT_MATERIAL_SUBCOSTELEMENT = 773175233367685120L;
    // 表头ID
    private Long headid;
    // 分录ID
    private Long entryid;
    // 会计期间ID
    private Long periodid;
    // 行类型
    private String rowtype;
    // 队列类型
    private String queuetype;
    // 算法单据类型
    private String calbilltype;
    // 来源单据ID
    private Long bizbillid;
    // 来源单据分录ID
    private Long bizbillentryid;
    // 来源单据类型
    private String billtypenum;
    private String billtype;
    // 来源单据编号
    private String billnumber;
    /**
     * When true, or when rowtype is "2", refreshDirectActualCost treats costAmt as the source and
     * derives entryCostAmt from it; otherwise entryCostAmt is the source and costAmt is rebuilt
     * from it.
     */
    private boolean calbycostelement;
    // 核算账簿ID
    private Long costaccountid;
    private boolean isInitBill;

    private long costRecordEntryid;

    /**
     * Maps each sub-element id to its CostSubElement, whose entry-cost name decides which
     * entryCostAmt bucket the element's cost is added to. Every key placed in costAmt must be
     * present here, or the refresh methods fail on the null lookup result.
     */
    private Map<Long, CostSubElement> elementMap;
    
    // 业务类型
    private Long bizTypeId;
    // 业务日期
    private Date bizDate;
    // 审核时间
    private Date auditTime;
    // 分录序号
    private int entrySeq;

    /**
     * Cost per sub-element id, rounded to amtprecision by the setters. Its insertion order is
     * kept, so the refreshes add elements up in the order they were first set.
     */
    private Map<Long, BigDecimal> costAmt = new LinkedHashMap();

    /**
     * Cost per entry-cost name such as "materialcost" or "fee". It is either rebuilt from costAmt
     * by the refresh methods or written directly through the named setters further down.
     */
    private Map<String, BigDecimal> entryCostAmt = new LinkedHashMap();

    /**
     * Unit cost per sub-element id, written alongside costAmt by setCost and separately by
     * setDirectUnitCost.
     */
    private Map<Long, BigDecimal> unitCostAmt = new LinkedHashMap();

    /**
     * Unit cost per entry-cost name, filled by refreshDirectActualCostByElement and read by the
     * unit getters such as getUnitFee, which return zero for a name that is absent.
     */
    private Map<String, BigDecimal> entryUnitCostAmt = new LinkedHashMap<>();
    // 基本信息

    private BigDecimal baseqty;

    /**
     * Either actualCost divided by baseqty at priceprecision, or the rounded sum of element unit
     * costs after refreshDirectActualCostByElement; zero whenever baseqty is zero on the division
     * paths.
     */
    private BigDecimal unitActualCost;

    private BigDecimal actualCost;

    /**
     * Group-level cost keyed by an element id. Unlike getCost, getGroupCost returns null for a
     * missing key instead of zero, so callers must check it.
     */
    private Map<Object, BigDecimal> groupCostAmt = new LinkedHashMap<Object, BigDecimal>();

    private Long exratetable;

    private String convertMode;

    private Long localcurrencyid;

    private Integer amtprecision;

    private Integer priceprecision;

    /**
     * Quantity precision, holding 4 decimal places until a caller sets another value.
     */
    private int qtyPrecision = 4;

    private long baseUnitId;

    /**
     * Stays null until setPriceResult runs. isPriced only tests for non-null, so a failed price
     * result still counts as priced.
     */
    private CostPriceResultInfo priceResult = null;

    private boolean isSrcBill;

    private boolean isDestBill;

    /**
     * Once true, setPriceResult stores later results but no longer writes their unit costs, so the
     * first successful price result decides the row's cost.
     */
    private boolean isCostDetermined = false;

    /**
     * Three-state flag: null means it was never set, and setGroupCostCalculated cannot move it
     * back from true to false.
     */
    private Boolean isGroupCostCalculated = null;
    // 成本符号
    private BigDecimal sign;
    // 数量符号
    private BigDecimal signnum;

    private String bizEntityObject;

    // 成本调整单分录ID
    private Long inCostAdjustEntryId;

    // 是否生成集团成本调整单
    private boolean isGenGroupAdjBill = true;
    // 成本域ID
    private String costDomainId;

    private boolean subbillInvoiceverify;
    // 是否已计算
    private boolean iscalculated;

    // 取模值
    private Integer modvalue;

    // 是否启用入库零成本
    private boolean enableInBillZeroCost = false;
    // 是否指定成本
    private boolean designatedcost;
    // 成本价来源
    private String costpricesource;

    private String srcbillno;

    private String createtype;

    // 库存事务零成本
    private boolean inventoryTx_ZeroCost;
    // 是否赠品
    private boolean isPresent;

    // 零成本标记
    private int markZero;

    // 利润价格计算参数值
    private List<Object> profitPriceCalParamValues = new ArrayList<>(16);
    // 内部组织供货价格计算参数值
    private List<Object> innerOrgSetPriceCalParamValues = new ArrayList<>(16);

    // 计价方式
    private String costpriceSourceType;

    // 是否参与计算
    private boolean enableJoinCalute;

    private boolean isVoucher;

    // 内部结算价格
    private BigDecimal interSettlePrice = BigDecimal.ZERO;
    // 本币结算金额
    private BigDecimal localSettleAmount = BigDecimal.ZERO;

    private Long calOrgId;
    // 是否启用利润
    private boolean enableProfit;

    private Long rptId;

    private Long material;

    // 加价百分比
    private BigDecimal addPricePercent;

    /**
     * Snapshot of the row's costs taken by snapshotOriginalCosts or copied by
     * copyOriginalCostsFrom; these fields stay null until one of those runs.
     */
    private BigDecimal originalActualCost;
    private BigDecimal originalMaterialCost;
    private BigDecimal originalFee;
    private BigDecimal originalProcessCost;
    private BigDecimal originalManufactureCost;
    private BigDecimal originalResource;
    private Map<Long, BigDecimal> originalElementCostMap;

    // 是否重刷成本
    private boolean isrework;
    /**
     * Stores the element map as given, so later changes the caller makes to that map are seen by
     * this row; the cost maps start empty.
     */
    public LocalRow(boolean calbycostelement, Map<Long, CostSubElement> elementMap) {
        this.calbycostelement = calbycostelement;
        this.elementMap = elementMap;
    }

    /**
     * Returns zero rather than null for a sub-element with no cost, so callers can add results
     * together without null checks.
     */
    public BigDecimal getCost(Long key) {
        BigDecimal cost = costAmt.get(key);
        if (cost == null) {
            cost = BigDecimal.ZERO;
        }
        return cost;
    }

    /**
     * String overload reads the entry-cost map instead, e.g. getCost("fee"), and also treats an
     * absent name as zero.
     */
    public BigDecimal getCost(String key) {
        BigDecimal cost = entryCostAmt.get(key);
        if (cost == null) {
            cost = BigDecimal.ZERO;
        }
        return cost;
    }

    public BigDecimal getGroupCost(Object elementId) {
        return groupCostAmt.get(elementId);
    }

    /**
     * Returns the live map, so puts and removes made by callers change this row's group costs
     * directly.
     */
    public Map<Object, BigDecimal> getGroupCostAmtMap() {
        return this.groupCostAmt;
    }

    public void setGroupCost(Object key, BigDecimal cost) {
        groupCostAmt.put(key, cost);
    }

    /**
     * Returns the live costAmt map. Writing through it skips rounding and leaves unitCostAmt and
     * actualCost as they were until a refresh method runs.
     */
    public Map<Long, BigDecimal> getElementCostMap() {
        return this.costAmt;
    }

    public Map<Long, BigDecimal> getElementUnitCostMap() {
        return this.unitCostAmt;
    }

    public Map<String, BigDecimal> getEntryCostMap() {
        return this.entryCostAmt;
    }

    /**
     * Rounds the amount half-up to amtprecision and derives the unit cost from the unrounded
     * amount. For example, 10.005 with amtprecision 2 is stored as 10.01, and with baseqty 3 and
     * priceprecision 4 the unit cost is 10.005/3 = 3.3350. A null amount stores zero for both, and
     * a zero baseqty gives unit cost zero instead of dividing. actualCost is not touched, so a
     * refresh method must follow.
     */
    public void setCost(Long key, BigDecimal amt) {
        if (amt == null) {
            costAmt.put(key, BigDecimal.ZERO);
            this.getUnitCostAmt().put(key, BigDecimal.ZERO);
            return;
        }
        costAmt.put(key, amt.setScale(amtprecision, RoundingMode.HALF_UP));
        if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
            this.getUnitCostAmt().put(key, BigDecimal.ZERO);
        } else {
            this.getUnitCostAmt().put(key, amt.divide(baseqty, priceprecision, RoundingMode.HALF_UP));
        }
    }

    /**
     * Entry-cost version: rounds to amtprecision and stores the result, or zero for null. No unit
     * cost is kept for entry-cost names here.
     */
    public void setCost(String key, BigDecimal amt) {
        if (amt == null) {
            entryCostAmt.put(key, BigDecimal.ZERO);
            return;
        }
        entryCostAmt.put(key, amt.setScale(amtprecision, RoundingMode.HALF_UP));
    }
    /**
     * Like setCost, but a non-null amount leaves the unit cost alone. A unit cost set separately,
     * as setPriceResult does, is therefore not replaced by amount over quantity. A null amount
     * still zeroes both.
     */
    public void setDirectCost(Long key, BigDecimal amt) {
        if (amt == null) {
            costAmt.put(key, BigDecimal.ZERO);
            this.getUnitCostAmt().put(key, BigDecimal.ZERO);
            return;
        }
        costAmt.put(key, amt.setScale(amtprecision, RoundingMode.HALF_UP));
    }
    /**
     * Stores the unit cost exactly as given, with no rounding and no null check.
     */
    public void setDirectUnitCost(Long key, BigDecimal amt) {
        this.getUnitCostAmt().put(key, amt);
    }

    /**
     * Recomputes the totals, then overwrites unitActualCost with actualCost/baseqty at
     * priceprecision. For example, 100.00 over 3 at precision 2 gives 33.33, and a zero quantity
     * yields zero.
     */
    public void refreshActualCost() {
        this.refreshDirectActualCost();
        // 单位成本 = 实际成本 / 基本数量
        if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
            unitActualCost = BigDecimal.ZERO;
        } else {
            unitActualCost = actualCost.divide(baseqty, priceprecision, RoundingMode.HALF_UP);
        }
    }

    /**
     * Recomputes actualCost from whichever map is the source. In the element branch, entryCostAmt
     * is rebuilt by adding each element's cost under its entry-cost name: 10 and 5 under
     * "materialcost" and 2 under "fee" give materialcost 15, fee 2 and a total of 17. In the other
     * branch, the entry-cost totals are summed, the element maps are emptied, and the sum goes to
     * DEFAULT_MATERIAL_SUBCOSTELEMENT through setCost, which also sets its unit cost.
     * unitActualCost is left unchanged.
     */
    public void refreshDirectActualCost() {
        BigDecimal actualCost = BigDecimal.ZERO;
        if (calbycostelement || "2".equals(rowtype)) {
            // Cleared first so that names whose elements are no longer in costAmt do not keep
            // stale totals.
            this.entryCostAmt.clear();
            for (Map.Entry<Long, BigDecimal> entry : costAmt.entrySet()) {
                Long elementId = entry.getKey();
                BigDecimal cost = entry.getValue();
                String entryCostName = elementMap.get(elementId).getEntryCostName();
                BigDecimal entryCost = this.entryCostAmt.get(entryCostName);
                if (entryCost == null) {
                    this.entryCostAmt.put(entryCostName, cost);
                } else {
                    this.entryCostAmt.put(entryCostName, entryCost.add(cost));
                }
                actualCost = actualCost.add(cost);
            }
        } else {
            // In this branch entryCostAmt is only read, never cleared, so its totals stay as they
            // were.
            for (BigDecimal cost : this.entryCostAmt.values()) {
                actualCost = actualCost.add(cost);
            }
            // Both element maps are emptied so that the default element ends up as their only key.
            this.costAmt.clear();
            this.unitCostAmt.clear();
            setCost(DEFAULT_MATERIAL_SUBCOSTELEMENT, actualCost);
        }
        // The total is rounded to amtprecision once, after all additions.
        this.actualCost = actualCost.setScale(amtprecision, RoundingMode.HALF_UP);
    }

    // 按成本项目刷新明细成本
    public void refreshDirectActualCostByElement() {
        // Both entry-level maps are cleared so they are rebuilt only from the current costAmt and
        // unitCostAmt. Each element with a cost needs a unit cost too, since that value is added
        // without a null check.
        this.entryCostAmt.clear();
        this.entryUnitCostAmt.clear();
        BigDecimal actualCost = BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal> entry : costAmt.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal cost = entry.getValue();

            String entryCostName = elementMap.get(elementId).getEntryCostName();
            BigDecimal entryCost = this.entryCostAmt.get(entryCostName);
            if (entryCost == null) {
                this.entryCostAmt.put(entryCostName, cost);
            } else {
                this.entryCostAmt.put(entryCostName, entryCost.add(cost));
            }
            actualCost = actualCost.add(cost);

            // Unit costs are grouped the same way; for example, unit costs 2.5 and 1.25 under
            // "materialcost" give 3.75.
            BigDecimal entryUnitCost = this.entryUnitCostAmt.get(entryCostName);
            BigDecimal unitCost = this.unitCostAmt.get(elementId);
            if (entryUnitCost == null) {
                this.entryUnitCostAmt.put(entryCostName, unitCost);
            } else {
                this.entryUnitCostAmt.put(entryCostName, entryUnitCost.add(unitCost));
            }
        }
        this.actualCost = actualCost.setScale(amtprecision, RoundingMode.HALF_UP);
        
        // This is the sum of element unit costs, not actualCost over baseqty, so the two figures
        // can differ. For example, two elements of 10.00 on quantity 3 at precision 2 give 3.33 +
        // 3.33 = 6.66, while 20.00/3 is 6.67.
        BigDecimal unitActualCost = BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal> entry : unitCostAmt.entrySet()) {
            BigDecimal unitCost = entry.getValue();
            unitActualCost = unitActualCost.add(unitCost);
        }
        // Rounded before the source inner price is calculated, so that calculation receives this
        // row with every total already refreshed.
        this.unitActualCost = unitActualCost.setScale(priceprecision, RoundingMode.HALF_UP);
        // 计算来源内部价格
        kd.fi.calx.algox.groupbill.CalXProfitAddPriceHelper.calSrcInnerPrice(this);
    }
    // 设置实际成本并刷新单位成本
    public void setActualCost(BigDecimal actualCost, boolean hasSign) {
        // When hasSign is false, the amount is taken as unsigned and multiplied by sign first: 50
        // with sign -1 is stored as -50.00. sign must be set beforehand for this branch.
        if (!hasSign) {
            actualCost = actualCost.multiply(sign);
        }
        this.actualCost = actualCost.setScale(amtprecision, RoundingMode.HALF_UP);
        // The unit cost follows the rounded total; the element and entry-cost maps are not updated
        // here.
        if (baseqty.compareTo(BigDecimal.ZERO) == 0) {
            this.unitActualCost = BigDecimal.ZERO;
        } else {
            this.unitActualCost = this.actualCost.divide(baseqty, priceprecision, RoundingMode.HALF_UP);
        }
    }

    /**
     * Stores the value as given; any later refresh recomputes it.
     */
    public void setDirectUnitActualCost(BigDecimal untiActualCost) {
        this.unitActualCost = untiActualCost;
    }

    /**
     * Returns null, not zero, for an element with no unit cost.
     */
    public BigDecimal getUnitCost(Long key) {
        return getUnitCostAmt().get(key);
    }

    public BigDecimal getSign() {
        return this.sign;
    }

    public BigDecimal getSignnum() {
        return signnum;
    }

    public void setSignnum(BigDecimal signnum) {
        this.signnum = signnum;
    }

    public Long getBizbillid() {
        return bizbillid;
    }

    public void setBizbillid(Long bizbillid) {
        this.bizbillid = bizbillid;
    }

    public Long getBizbillentryid() {
        return bizbillentryid;
    }

    public void setBizbillentryid(Long bizbillentryid) {
        this.bizbillentryid = bizbillentryid;
    }

    public String getBilltypenum() {
        return billtypenum;
    }

    public void setBilltypenum(String billtypenum) {
        this.billtypenum = billtypenum;
    }

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    public String getBillnumber() {
        return billnumber;
    }

    public void setBillnumber(String billnumber) {
        this.billnumber = billnumber;
    }

    public BigDecimal getUnitActualCost() {
        return unitActualCost;
    }

    /**
     * amtprecision is an Integer unboxed here and in every cost setter, so it must be set before
     * either runs; the same holds for priceprecision.
     */
    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }

    public int getPriceprecision() {
        return priceprecision;
    }

    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    public BigDecimal getBaseqty() {
        return baseqty;
    }

    public void setBaseqty(BigDecimal baseqty) {
        this.baseqty = baseqty;
    }

    public BigDecimal getActualCost() {
        return actualCost;
    }

    public Long getEntryId() {
        return entryid;
    }

    public void setEntyrId(Long entryid) {
        this.entryid = entryid;
    }

    public Long getHeadid() {
        return headid;
    }

    public void setHeadid(Long headid) {
        this.headid = headid;
    }

    public Long getPeriodid() {
        return periodid;
    }

    public void setPeriodid(Long periodid) {
        this.periodid = periodid;
    }

    public boolean isPriced() {
        return this.priceResult != null ? true : false;
    }

    public boolean isCostDetermined() {
        return isCostDetermined;
    }

    public void setCostDetermined(boolean isCostDetermined) {
        this.isCostDetermined = isCostDetermined;
    }

    public boolean isVoucher() {
        return isVoucher;
    }

    public void setVoucher(boolean isVoucher) {
        this.isVoucher = isVoucher;
    }

    public boolean isSrcBill() {
        return isSrcBill;
    }

    public void setSrcBill(boolean isSrcBill) {
        this.isSrcBill = isSrcBill;
    }

    public boolean isDestBill() {
        return isDestBill;
    }

    public void setDestBill(boolean isDestBill) {
        this.isDestBill = isDestBill;
    }

    /**
     * Returns null until setGroupCostCalculated is first called.
     */
    public Boolean isGroupCostCalculated() {
        return this.isGroupCostCalculated;
    }

    /**
     * Ignores the call once the flag is true, so a later false cannot undo it.
     */
    public void setGroupCostCalculated(boolean isGroupCostCalculated) {
        if (Boolean.TRUE.equals(this.isGroupCostCalculated)) {
            return;
        }
        this.isGroupCostCalculated = isGroupCostCalculated;
    }

    public String getRowtype() {
        return rowtype;
    }

    public void setRowtype(String rowtype) {
        this.rowtype = rowtype;
    }

    public String getQueuetype() {
        return queuetype;
    }

    public void setQueuetype(String queuetype) {
        this.queuetype = queuetype;
    }

    public String getCalbilltype() {
        return calbilltype;
    }

    public void setCalbilltype(String calbilltype) {
        this.calbilltype = calbilltype;
    }

    /**
     * Unboxes the stored Long, so localcurrencyid must be set before this is read.
     */
    public long getLocalcurrencyid() {
        return localcurrencyid;
    }

    public void setLocalcurrencyid(long localcurrencyid) {
        this.localcurrencyid = localcurrencyid;
    }

    public Long getExratetable() {
        return exratetable;
    }

    public void setExratetable(Long exratetable) {
        this.exratetable = exratetable;
    }

    public String getConvertMode() {
        return convertMode;
    }

    public void setConvertMode(String convertMode) {
        this.convertMode = convertMode;
    }

    /**
     * A row counts as part of a group when it is the source bill, the destination bill, or both.
     */
    public boolean isInGroup() {
        return isSrcBill || isDestBill;
    }

    /**
     * The named entry-cost getters read entryCostAmt under fixed names and return zero when a name
     * is absent. The setters store the value as given, without rounding and without changing
     * actualCost.
     */
    public BigDecimal getMaterialcost() {
        BigDecimal materialcost = entryCostAmt.get("materialcost");
        return materialcost == null ? BigDecimal.ZERO : materialcost;
    }

    public void setMaterialcost(BigDecimal materialcost) {
        entryCostAmt.put("materialcost", materialcost);
    }

    public BigDecimal getFee() {
        BigDecimal fee = entryCostAmt.get("fee");
        return fee == null ? BigDecimal.ZERO : fee;
    }

    public void setFee(BigDecimal fee) {
        entryCostAmt.put("fee", fee);
    }

    public BigDecimal getProcesscost() {
        BigDecimal processcost = entryCostAmt.get("processcost");
        return processcost == null ? BigDecimal.ZERO : processcost;
    }

    public void setProcesscost(BigDecimal processcost) {
        entryCostAmt.put("processcost", processcost);
    }

    public BigDecimal getManufacturecost() {
        BigDecimal manufacturecost = entryCostAmt.get("manufacturecost");
        return manufacturecost == null ? BigDecimal.ZERO : manufacturecost;
    }

    public void setManufacturecost(BigDecimal manufacturecost) {
        entryCostAmt.put("manufacturecost", manufacturecost);
    }

    public BigDecimal getResource() {
        BigDecimal resource = entryCostAmt.get("resource");
        return resource == null ? BigDecimal.ZERO : resource;
    }

    public void setResource(BigDecimal resource) {
        entryCostAmt.put("resource", resource);
    }

    /**
     * These unit figures come from entryUnitCostAmt, so they read zero until
     * refreshDirectActualCostByElement has filled it or copy has carried it over.
     */
    public BigDecimal getUnitMaterialCost() {
        BigDecimal unitMaterialCost = entryUnitCostAmt.get("materialcost");
        return unitMaterialCost == null ? BigDecimal.ZERO : unitMaterialCost;
    }

    public BigDecimal getUnitFee() {
        BigDecimal unitFee = entryUnitCostAmt.get("fee");
        return unitFee == null ? BigDecimal.ZERO : unitFee;
    }

    public BigDecimal getUnitProcessCost() {
        BigDecimal unitProcessCost = entryUnitCostAmt.get("processcost");
        return unitProcessCost == null ? BigDecimal.ZERO : unitProcessCost;
    }

    public BigDecimal getUnitManufactureCost() {
        BigDecimal unitManufactureCost = entryUnitCostAmt.get("manufacturecost");
        return unitManufactureCost == null ? BigDecimal.ZERO : unitManufactureCost;
    }

    public BigDecimal getUnitResource() {
        BigDecimal unitResource = entryUnitCostAmt.get("resource");
        return unitResource == null ? BigDecimal.ZERO : unitResource;
    }

    public void setSign(BigDecimal sign) {
        this.sign = sign;
    }

    public CostPriceResultInfo getPriceResult() {
        return priceResult;
    }

    public boolean isCalbycostelement() {
        return calbycostelement;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Date getAuditTime() {
        return auditTime;
    }

    public void setAuditTime(Date auditTime) {
        this.auditTime = auditTime;
    }

    public void setBizTypeId(Long bizTypeId) {
        this.bizTypeId = bizTypeId;
    }

    public Long getBizTypeId() {
        return bizTypeId;
    }

    /**
     * Always stores the result, but applies it only when it succeeded and the cost is not yet
     * determined. Each element's cost is its unit cost times baseqty rounded to amtprecision, e.g.
     * 2.5 times 4 gives 10.00. The element refresh then rebuilds the entry-cost totals, actualCost
     * and unitActualCost. Setting isCostDetermined stops later results from overwriting these.
     * priceResult must be non-null, because isSuccess is called on it.
     */
    public void setPriceResult(CostPriceResultInfo priceResult) {
        this.priceResult = priceResult;
        if (priceResult.isSuccess() && !this.isCostDetermined) {
            BigDecimal totalUnitCost = BigDecimal.ZERO;

            for (Map.Entry<Long, BigDecimal> priceEntry : priceResult.getCostSubElementUnitcostMap().entrySet()) {
                Long elementId = priceEntry.getKey();
                BigDecimal unitCost = priceEntry.getValue();
                totalUnitCost = totalUnitCost.add(unitCost);

                // The unit cost is written first, and setDirectCost keeps it. The priced unit cost
                // therefore survives instead of being recomputed from the rounded cost.
                this.setDirectUnitCost(elementId, unitCost);
                this.setDirectCost(elementId,unitCost.multiply(this.getBaseqty()).setScale(this.getAmtprecision(), RoundingMode.HALF_UP));
            }
            // Set from the raw sum first; the refresh below replaces it with the rounded sum of
            // every unit cost held in unitCostAmt.
            this.setDirectUnitActualCost(totalUnitCost);
            this.refreshDirectActualCostByElement();
            this.isCostDetermined = true;

        }
    }

    public int getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public Map<Long, BigDecimal> getUnitCostAmt() {
        return unitCostAmt;
    }

    public int getQtyPrecision() {
        return qtyPrecision;
    }

    public void setQtyPrecision(int qtyPrecision) {
        this.qtyPrecision = qtyPrecision;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public long getCostRecordEntryid() {
        return costRecordEntryid;
    }

    public void setCostRecordEntryid(long costRecordEntryid) {
        this.costRecordEntryid = costRecordEntryid;
    }

    public boolean isInitBill() {
        return isInitBill;
    }

    public void setInitBill(boolean isInitBill) {
        this.isInitBill = isInitBill;
    }

    public Long getCostaccountid() {
        return costaccountid;
    }

    public void setCostaccountid(Long costaccountid) {
        this.costaccountid = costaccountid;
    }

    public boolean isInvTxZeroCost() {
        return inventoryTx_ZeroCost;
    }

    public void setInvTxZeroCost(boolean zeroCost) {
        this.inventoryTx_ZeroCost = zeroCost;
    }

    public boolean isPresent() {
        return isPresent;
    }

    public void setPresent(boolean present) {
        isPresent = present;
    }

    public int getMarkZero() {
        return this.markZero;
    }

    public void setMarkZero(int markZero) {
        this.markZero = markZero;
    }

    /**
     * Builds a new row and assigns fields across one by one. The cost maps are copied into new
     * HashMaps, so later cost changes on one row do not reach the other. Those copies do not keep
     * the insertion order of the LinkedHashMaps. BigDecimal values are shared, which is harmless
     * because they are immutable.
     */
    public LocalRow copy() {
        LocalRow copyRow = new LocalRow(calbycostelement, elementMap);
        copyRow.headid = this.headid;
        copyRow.entryid = this.entryid;
        copyRow.periodid = this.periodid;
        copyRow.rowtype = this.rowtype;
        copyRow.queuetype = this.queuetype;
        copyRow.calbilltype = this.calbilltype;
        copyRow.bizbillid = this.bizbillid;
        copyRow.bizbillentryid = this.bizbillentryid;
        copyRow.billtypenum = this.billtypenum;
        copyRow.billtype = this.billtype;
        copyRow.billnumber = this.billnumber;
        copyRow.calbycostelement = this.calbycostelement;
        copyRow.costaccountid = this.costaccountid;
        copyRow.isInitBill = this.isInitBill;
        copyRow.costRecordEntryid = this.costRecordEntryid;
        copyRow.bizTypeId = this.bizTypeId;
        copyRow.bizDate = this.bizDate;
        copyRow.auditTime = this.auditTime;
        copyRow.entrySeq = this.entrySeq;
        copyRow.baseqty = this.baseqty;
        copyRow.unitActualCost = this.unitActualCost;
        copyRow.actualCost = this.actualCost;
        copyRow.exratetable = this.exratetable;
        copyRow.convertMode = this.convertMode;
        copyRow.localcurrencyid = this.localcurrencyid;
        copyRow.amtprecision = this.amtprecision;
        copyRow.priceprecision = this.priceprecision;
        copyRow.qtyPrecision = this.qtyPrecision;
        copyRow.baseUnitId = this.baseUnitId;
        copyRow.priceResult = this.priceResult;
        copyRow.isSrcBill = this.isSrcBill;
        copyRow.isDestBill = this.isDestBill;
        copyRow.isCostDetermined = this.isCostDetermined;
        copyRow.isGroupCostCalculated = this.isGroupCostCalculated;
        copyRow.sign = this.sign;
        copyRow.signnum = this.signnum;
        copyRow.bizEntityObject = this.bizEntityObject;
        copyRow.inCostAdjustEntryId = this.inCostAdjustEntryId;
        copyRow.isGenGroupAdjBill = this.isGenGroupAdjBill;
        copyRow.costDomainId = this.costDomainId;
        copyRow.subbillInvoiceverify = this.subbillInvoiceverify;

        // Replaces the map passed to the constructor with a separate copy for the new row.
        copyRow.elementMap = new HashMap<>(this.elementMap);
        copyRow.costAmt = new HashMap<>(this.costAmt);
        copyRow.entryCostAmt = new HashMap<>(this.entryCostAmt);
        copyRow.unitCostAmt = new HashMap<>(this.unitCostAmt);
        copyRow.entryUnitCostAmt = new HashMap<>(this.entryUnitCostAmt);
        copyRow.groupCostAmt = new HashMap<>(this.groupCostAmt);

        copyRow.inventoryTx_ZeroCost = this.inventoryTx_ZeroCost;
        copyRow.isPresent = this.isPresent;
        // The parameter lists are shared rather than copied, so changes made through one row show
        // in the other.
        copyRow.profitPriceCalParamValues = this.profitPriceCalParamValues;
        copyRow.innerOrgSetPriceCalParamValues = this.innerOrgSetPriceCalParamValues;
        copyRow.calOrgId = this.calOrgId;
        copyRow.setEnableProfit(this.getEnableProfit());

        copyRow.originalActualCost = this.originalActualCost;
        copyRow.originalMaterialCost = this.originalMaterialCost;
        copyRow.originalFee = this.originalFee;
        copyRow.originalProcessCost = this.originalProcessCost;
        copyRow.originalManufactureCost = this.originalManufactureCost;
        copyRow.originalResource = this.originalResource;
        // The snapshot map is copied when present, so changes to one row's snapshot leave the
        // other's alone; null stays null.
        copyRow.originalElementCostMap = this.originalElementCostMap != null ? new HashMap<>(this.originalElementCostMap) : null;

        return copyRow;
    }

    public String getBizEntityObject() {
        return bizEntityObject;
    }

    public void setBizEntityObject(String bizEntityObject) {
        this.bizEntityObject = bizEntityObject;
    }

    public Long getInCostAdjustEntryId() {
        return inCostAdjustEntryId;
    }

    public void setInCostAdjustEntryId(Long inCostAdjustEntryId) {
        this.inCostAdjustEntryId = inCostAdjustEntryId;
    }

    public boolean isGenGroupAdjBill() {
        return isGenGroupAdjBill;
    }

    public void setGenGroupAdjBill(boolean isGenGroupAdjBill) {
        this.isGenGroupAdjBill = isGenGroupAdjBill;
    }

    public String getCostDomainId() {
        return costDomainId;
    }

    public void setCostDomainId(String costDomainId) {
        this.costDomainId = costDomainId;
    }

    public boolean isSubbillInvoiceverify() {
        return subbillInvoiceverify;
    }

    public void setSubbillInvoiceverify(boolean subbillInvoiceverify) {
        this.subbillInvoiceverify = subbillInvoiceverify;
    }

    public boolean iscalculated() {
        return iscalculated;
    }

    public void setIscalculated(boolean iscalculated) {
        this.iscalculated = iscalculated;
    }

    public Integer getModvalue() {
        return modvalue;
    }

    public void setModvalue(Integer modvalue) {
        this.modvalue = modvalue;
    }

    public boolean isEnableInBillZeroCost() {
        return enableInBillZeroCost;
    }

    public void setEnableInBillZeroCost(boolean enableInBillZeroCost) {
        this.enableInBillZeroCost = enableInBillZeroCost;
    }

    public boolean isDesignatedcost() {
        return designatedcost;
    }

    public void setDesignatedcost(boolean designatedcost) {
        this.designatedcost = designatedcost;
    }

    public String getCostpricesource() {
        return costpricesource;
    }

    public void setCostpricesource(String costpricesource) {
        this.costpricesource = costpricesource;
    }

    public String getSrcbillno() {
        return srcbillno;
    }

    public void setSrcbillno(String srcbillno) {
        this.srcbillno = srcbillno;
    }

    public String getCreatetype() {
        return createtype;
    }

    public void setCreatetype(String createtype) {
        this.createtype = createtype;
    }

    public String getCostpriceSourceType() {
        return costpriceSourceType;
    }

    public void setCostpriceSourceType(String costpriceSourceType) {
        this.costpriceSourceType = costpriceSourceType;
    }

    public boolean isEnableJoinCalute() {
        return enableJoinCalute;
    }

    public void setEnableJoinCalute(boolean enableJoinCalute) {
        this.enableJoinCalute = enableJoinCalute;
    }

    public void setAddPricePercent(BigDecimal addPricePercent) {
        this.addPricePercent = addPricePercent;
    }

    public BigDecimal getAddPricePercent() {
        return addPricePercent;
    }

    /**
     * Hands the string and this row to CostRecCalParamHelper, which does the parsing.
     */
    public void setCalParamValueStr(String calParamValueStr) {
        CostRecCalParamHelper.setCalParamValueStr(this,calParamValueStr);
    }

    /**
     * Null is stored as zero, and the field starts at zero, so getInterSettlePrice never returns
     * null.
     */
    public void setInterSettlePrice(BigDecimal interSettlePrice) {
        interSettlePrice = interSettlePrice == null?BigDecimal.ZERO:interSettlePrice;
        this.interSettlePrice = interSettlePrice;
    }

    public BigDecimal getInterSettlePrice() {
        return interSettlePrice;
    }

    /**
     * Same null-to-zero rule as the inter-settle price, so getLocalSettleAmount never returns
     * null.
     */
    public void setLocalSettleAmount(BigDecimal localSettleAmount) {
        localSettleAmount = localSettleAmount == null?BigDecimal.ZERO:localSettleAmount;
        this.localSettleAmount = localSettleAmount;
    }

    public BigDecimal getLocalSettleAmount() {
        return localSettleAmount;
    }

    public List<Object> getProfitPriceCalParamValues() {
        return profitPriceCalParamValues;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setEnableProfit(boolean enableProfit) {
        this.enableProfit = enableProfit;
    }

    public boolean getEnableProfit() {
        return enableProfit;
    }

    public List<Object> getInnerOrgSetPriceCalParamValues() {
        return innerOrgSetPriceCalParamValues;
    }

    public void setInnerOrgSetPriceCalParamValues(List<Object> innerOrgSetPriceCalParamValues) {
        this.innerOrgSetPriceCalParamValues = innerOrgSetPriceCalParamValues;
    }

    public void setProfitPriceCalParamValues(List<Object> profitPriceCalParamValues) {
        this.profitPriceCalParamValues = profitPriceCalParamValues;
    }

    public Long getRptId() {
        return rptId;
    }

    public void setRptId(Long rptId) {
        this.rptId = rptId;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    /**
     * Records the current total and the five named entry-cost totals, using zero for a name that
     * is absent. It also stores a separate copy of the per-element costs, so later refreshes or
     * setCost calls do not change the snapshot.
     */
    public void snapshotOriginalCosts() {
        this.originalActualCost = this.actualCost;
        this.originalMaterialCost = this.entryCostAmt.getOrDefault("materialcost", BigDecimal.ZERO);
        this.originalFee = this.entryCostAmt.getOrDefault("fee", BigDecimal.ZERO);
        this.originalProcessCost = this.entryCostAmt.getOrDefault("processcost", BigDecimal.ZERO);
        this.originalManufactureCost = this.entryCostAmt.getOrDefault("manufacturecost", BigDecimal.ZERO);
        this.originalResource = this.entryCostAmt.getOrDefault("resource", BigDecimal.ZERO);
        this.originalElementCostMap = new HashMap<>(this.costAmt);
    }

    public BigDecimal getOriginalActualCost() {
        return originalActualCost;
    }

    public BigDecimal getOriginalMaterialCost() {
        return originalMaterialCost;
    }

    public BigDecimal getOriginalFee() {
        return originalFee;
    }

    public BigDecimal getOriginalProcessCost() {
        return originalProcessCost;
    }

    public BigDecimal getOriginalManufactureCost() {
        return originalManufactureCost;
    }

    public BigDecimal getOriginalResource() {
        return originalResource;
    }

    public Map<Long, BigDecimal> getOriginalElementCostMap() {
        return originalElementCostMap;
    }

    // 从来源行复制原始成本
    public void copyOriginalCostsFrom(LocalRow source) {
        // BigDecimal fields can be shared because they are immutable; only the element map needs a
        // copy of its own.
        this.originalActualCost = source.originalActualCost;
        this.originalMaterialCost = source.originalMaterialCost;
        this.originalFee = source.originalFee;
        this.originalProcessCost = source.originalProcessCost;
        this.originalManufactureCost = source.originalManufactureCost;
        this.originalResource = source.originalResource;
        this.originalElementCostMap = source.originalElementCostMap != null ? new HashMap<>(source.originalElementCostMap) : null;
    }
    public boolean isIsrework() {
        return isrework;
    }

    public void setIsrework(boolean isrework) {
        this.isrework = isrework;
    }
}
