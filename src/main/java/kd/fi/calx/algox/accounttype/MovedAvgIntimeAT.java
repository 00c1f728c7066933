/*
 * Computes a moving weighted-average cost for one material within one cost account, walking the
 * sorted rows of the data set one by one and keeping a running balance of quantity, total cost and
 * unit cost, both overall and per cost sub-element. beforeCalculated seeds the running unit costs
 * and the retroactive adjustment maps. calculateOut then sends each row to the in-queue or
 * out-queue handler, and those handlers fall back to fetched prices when the balance is zero or
 * negative. Both joinCalculate overloads post a row or adjustment to the totals and write report
 * entries with before, movement and after formulas. beforeEndCalculated posts the rows that were
 * deferred until group costs were known, and afterEndCalculated writes the final per-element unit
 * costs to cal_recentcost.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.CalRetroActiveInfo;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalRetroActiveHelper;
import kd.fi.calx.algox.helper.CostPriceLogHelper;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;
import kd.fi.calx.algox.helper.PrevCostAdjustHelper;
import kd.fi.calx.algox.report.RptStatus;

/**
 * *即时加权平均*
 */
public class MovedAvgIntimeAT extends AbstractAccountType {
    protected static Log LOG = LogFactory.getLog(MovedAvgIntimeAT.class);

    private static final long serialVersionUID = -6210517757509318916L;

    /**
     * Running unit cost of the whole balance, kept at 10 decimal places. beforeCalculated seeds it
     * from the opening totals. After each posting it is recomputed only while the balance quantity
     * is positive. It is replaced when a successful fetched price is applied, and it is reset to
     * zero when the balance quantity is zero but cost remains, or when a zero-cost inbound row
     * arrives.
     */
    private BigDecimal currentUnitCost = BigDecimal.ZERO;

    /**
     * Running unit cost per cost sub-element id. Keys come from the element total-cost map in
     * beforeCalculated and from any applied price result. afterEndCalculated consumes it by
     * removing each entry as that element's recent cost is written.
     */
    private Map<Long, BigDecimal> currentElementUnitCost = new HashMap();

    /**
     * Set by joinCalRpt whenever the price result it reports is unsuccessful; getEndErrorMsg
     * checks it before the other flags.
     */
    private boolean hasPriceFailed = false;

    /**
     * Maps an entry id to an adjustment amount. The map is handed to
     * PrevCostAdjustHelper.dealRetroActiveAllDataSet in beforeCalculated and is later read by
     * entry id when building retroactive and previous-cost adjustments.
     */
    private Map<Long, BigDecimal> outAdjustCostMap = new HashMap();

    /**
     * Starts true and is only set to false in this class, by addQtyAmtMark, once a queue type "0"
     * row other than row type "2" carries a non-zero actual cost. It gates zero-costing in
     * joinCalculate and the zero-price check in calOutQueueCost.
     */
    private boolean inBillAllAmtZero = true;

    /**
     * Same rule as the amount flag, but it turns false on the first such row with a non-zero base
     * quantity.
     */
    private boolean inBillAllQtyZero = true;

    /**
     * Set when an out-queue row meets a zero balance at zero unit cost and no price could be
     * fetched; it turns into an end error.
     */
    private boolean curUnitCostZero = false;

    /**
     * Set when the running unit cost is negative and the replacement price fetch fails; it turns
     * into an end error.
     */
    private boolean curUnitCostNegative = false;

    /**
     * True when the retroactive rule map loaded in beforeCalculated is non-empty; it selects the
     * ratio-split path in addPrevCostBillCostAdjustInfo.
     */
    private boolean isCalRetroactiveRule = false;
    /**
     * 负库存价格结果
     */
    private CostPriceResultInfo negQtyPriceResult;
    /**
     * Entry id mapped to the retroactive infos whose ratios split that entry's adjustment.
     * beforeCalculated replaces the whole map with the helper's return value.
     */
    private Map<Long, List<CalRetroActiveInfo>> entryIdCalSessionSetCalRetroMap = new HashMap(16);

    public boolean isInBillAllAmtZero() {
        return inBillAllAmtZero;
    }

    public void setInBillAllAmtZero(boolean inBillAllAmtZero) {
        this.inBillAllAmtZero = inBillAllAmtZero;
    }

    public boolean isInBillAllQtyZero() {
        return inBillAllQtyZero;
    }

    public void setInBillAllQtyZero(boolean inBillAllQtyZero) {
        this.inBillAllQtyZero = inBillAllQtyZero;
    }

    public MovedAvgIntimeAT(AccountTypeContext ctx, DataSet dataSet, int runningMode) {
        super(ctx, dataSet, runningMode);
    }

    /**
     * The order returned here fixes the sequence in which rows reach calculateOut, and a moving
     * average depends on that sequence. With database parameter value "A", business date sorts
     * ahead of audit date and id is dropped. Otherwise audit date is followed by id. Within equal
     * keys, rows are ordered by queue type descending.
     */
    @Override
    protected String[] getOrderByField() {
        String orderModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALCMOVE_ORDER_MODEL, null);
        if ("A".equals(orderModel)) {
            return new String[]{"periodsort", "bizdate", "auditdate", "queuetype desc", "entryid", "grouptype desc"};
        }
        return new String[]{"periodsort", "auditdate", "queuetype desc", "id", "entryid", "grouptype desc"};
    }

    /**
     * addQtyAmtMark runs first, so the current row already counts toward the all-zero flags that
     * later checks read. An "IN" calculation bill type drops the cached negative-stock price, so
     * the next negative balance fetches a new one.
     */
    @Override
    protected void calculateOut(LocalRow row) {
        String currentRowType = row.getQueuetype();
        this.addQtyAmtMark(row);
        String calBillType = row.getCalbilltype();
        if ("IN".equals(calBillType)) {
            this.negQtyPriceResult = null;
        }
        if ("0".equals(currentRowType)) {
            this.calInQueueCost(row);
        } else {
            this.calOutQueueCost(row);
        }
    }

    /**
     * Only queue type "0" rows other than row type "2" can clear the flags, and a null cost or
     * quantity counts as zero. A single non-zero value is enough to turn a flag false for the rest
     * of the run.
     */
    protected void addQtyAmtMark(LocalRow row) {
        if ("0".equals(row.getQueuetype())) {
            if (!"2".equals(row.getRowtype())) {
                BigDecimal amt = row.getActualCost() == null ? BigDecimal.ZERO : row.getActualCost();
                BigDecimal qty = row.getBaseqty() == null ? BigDecimal.ZERO : row.getBaseqty();
                if (BigDecimal.ZERO.compareTo(amt) != 0) {
                    this.setInBillAllAmtZero(false);
                }
                if (BigDecimal.ZERO.compareTo(qty) != 0) {
                    this.setInBillAllQtyZero(false);
                }
            }
        }
    }

    @Override
    protected void beforeCalculated() {
        // Example: opening quantity 4 with cost 10 gives a unit cost of 2.5000000000. Element unit
        // costs are each element's total divided by the overall quantity, not by a per-element
        // quantity. A zero quantity yields zero instead of a division error.
        BigDecimal totalQty = this.getCurrentTotalQty();
        BigDecimal totalCost = this.getCurrentTotalCost();
        this.currentUnitCost = totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : totalCost.divide(totalQty, 10,
                RoundingMode.HALF_UP);
        for (Entry<Long, BigDecimal> entry : this.getElementTotalCostMap().entrySet()) {
            this.currentElementUnitCost
                    .put(entry.getKey(), totalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                            : entry.getValue().divide(totalQty, 10, RoundingMode.HALF_UP));
        }
        // Looks up the book type of the current cost account, restricted to status "C" and enable
        // "1". If no account matches, the map lookup below yields null for the book type.
        QFilter filter = new QFilter("id", "=", this.getCostAccountId());
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DataSet costaccountDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_bd_costaccount",
                "id,booktype", filter.toArray(), null);
        Map<Long, Long> accountBookTypeMap = new HashMap(16);
        for (Row account : costaccountDataSet) {
            Long booktype = account.getLong("booktype");
            accountBookTypeMap.put(account.getLong("id"), booktype);
        }
        // A null or empty rule map leaves isCalRetroactiveRule false, so each previous-cost
        // adjustment goes straight through createCostAdjustInfo.
        Map<String, Map<String, Set<String>>> retroActiveRuleMap = CalRetroActiveHelper.getRetroActiveRuleMap(this.getCalOrgId(), accountBookTypeMap.get(this.getCostAccountId()));
        if ((retroActiveRuleMap != null) && (!retroActiveRuleMap.isEmpty())) {
            this.isCalRetroactiveRule = true;
        }
        // outAdjustCostMap is passed as an object reference, so whatever the helper stores in it
        // is what addPrevCostBillCostAdjustInfo reads later. The returned map replaces the field's
        // initial empty map.
        this.entryIdCalSessionSetCalRetroMap = new PrevCostAdjustHelper()
                .dealRetroActiveAllDataSet(this.dataSet, this.getCalOrgId(), this.getCostAccountId(), this.outAdjustCostMap,
                this.getAmtPrecision(), this.isCalRetroactiveRule, retroActiveRuleMap, accountBookTypeMap);
    }

    /**
     * Handles queue type "0" rows. Every branch except the deferred one posts the row through
     * joinCalculate, which adds it to the totals. Rows placed in tempInGroupRow are finished in
     * beforeEndCalculated.
     */
    private void calInQueueCost(LocalRow row) {
        // Row type "2" rows are posted at their own cost, and any previous-cost or retroactive
        // adjustments built for the entry are posted right after them, so the balance reflects
        // both.
        if ("2".equals(row.getRowtype())) {
            this.joinCalculate(row, null, null);
            Set<CostAdjustInfo> prevCostBills = this.addPrevCostBillCostAdjustInfo(row);
            if ((prevCostBills != null) && (prevCostBills.size() > 0)) {
                for (CostAdjustInfo prevCostBill : prevCostBills) {
                    this.joinCalculate(prevCostBill);
                }
            }
            return;
        }
        // A cost-determined row posts at its own cost; in running mode 2 its price source type is
        // first derived from costpricesource. A destination-bill row is still queued so
        // beforeEndCalculated can post its group-bill adjustment.
        if (row.isCostDetermined()) {
            if (2 == this.getRunningMode()) {
                row.setCostpriceSourceType(CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
            }
            this.joinCalculate(row, null, null);
            if (row.isDestBill()) {
                this.tempInGroupRow.add(row);
            }
        } else if (row.isDestBill()) {
            // Destination-bill rows are either posted now with their group-calculated cost plus
            // any group adjustment, posted with their own price result, or deferred whole to
            // beforeEndCalculated when neither is available.
            if (row.isGroupCostCalculated()) {
                CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, this.ctx.enableCoverdesigoutcost());
                this.joinCalculate(row, null, null);
                addCostUpdateInfo(row);
                CostAdjustInfo costAdjustInfo = this.addGroupBillCostAdjustInfo(row);
                if (costAdjustInfo != null) {
                    this.joinCalculate(costAdjustInfo);
                }
            } else if (row.isPriced()) {
                // A successful price is recorded as the cost source and the row is also queued. A
                // failed price is still posted, and joinCalculate then shows the price error next
                // to the bill type.
                CostPriceResultInfo priceResult = row.getPriceResult();
                if (priceResult.isSuccess()) {
                    row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                    addCostUpdateInfo(row);
                    this.tempInGroupRow.add(row);
                }
                this.joinCalculate(row, null, null);
            } else {
                this.tempInGroupRow.add(row);
            }
        } else {
            this.joinCalculate(row, null, null);
        }
        // This final check also covers priced rows that took the plain branch, which have no
        // cost-update call of their own.
        if (((row.isDestBill()) && (row.isGroupCostCalculated())) || ((row.isPriced()) && (row.getPriceResult().isSuccess()))) {
            addCostUpdateInfo(row);
        }
    }

    /**
     * Returns null when there is nothing to post: no adjustment for the entry, a zero adjustment,
     * or, on the retroactive path, zero actual cost. Otherwise it returns a set, which stays empty
     * when the entry's retroactive list is null or empty. When rules are on but the entry has no
     * retroactive list, it falls back to createCostAdjustInfo.
     */
    protected final Set<CostAdjustInfo> addPrevCostBillCostAdjustInfo(LocalRow row) {
        Set<CostAdjustInfo> adjustInfoSet = new HashSet(16);
        if (this.isCalRetroactiveRule) {
            if ((this.entryIdCalSessionSetCalRetroMap != null) && (this.entryIdCalSessionSetCalRetroMap.containsKey(row.getEntryId()))) {
                if (!this.outAdjustCostMap.containsKey(row.getEntryId())) {
                    return null;
                }
                BigDecimal outAdjustCost = this.outAdjustCostMap.get(row.getEntryId());
                if (outAdjustCost.compareTo(BigDecimal.ZERO) == 0) {
                    return null;
                }
                // This guard also protects createCalRetroActiveCostAdjustInfo, which divides each
                // element cost by the actual cost.
                if (row.getActualCost().compareTo(BigDecimal.ZERO) == 0) {
                    return null;
                }
                Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                List<CalRetroActiveInfo> calRetroActiveInfos = this.entryIdCalSessionSetCalRetroMap.get(row.getEntryId());
                if ((calRetroActiveInfos != null) && (!calRetroActiveInfos.isEmpty())) {
                    if (calRetroActiveInfos.size() == 1) {
                        CalRetroActiveInfo result = calRetroActiveInfos.get(0);
                        createCalRetroActiveCostAdjustInfo(row, adjustInfoSet, elementCostMap, result, outAdjustCost);
                    } else {
                        // Every info except the last gets the adjustment times its ratio, rounded;
                        // the last gets the remainder, so the parts add up exactly. Example: 100
                        // with ratios 0.333 and 0.333 before the last gives 33.30, 33.30 and
                        // 33.40. A zero share creates no adjustment.
                        BigDecimal totalCost = BigDecimal.ZERO;
                        for (int i = 0; i < calRetroActiveInfos.size(); i++) {
                            if (i == calRetroActiveInfos.size() - 1) {
                                CalRetroActiveInfo result = calRetroActiveInfos.get(i);
                                BigDecimal diffCost = outAdjustCost.subtract(totalCost);
                                if ((null != diffCost) && (diffCost.compareTo(BigDecimal.ZERO) != 0)) {
                                    createCalRetroActiveCostAdjustInfo(row, adjustInfoSet, elementCostMap, result, diffCost);
                                }
                            } else {
                                CalRetroActiveInfo result = calRetroActiveInfos.get(i);
                                BigDecimal ratio = result.getRatio();
                                // Rounding mode 4 is the legacy int constant for
                                // BigDecimal.ROUND_HALF_UP, so this rounds like
                                // RoundingMode.HALF_UP.
                                BigDecimal diffCost = outAdjustCost.multiply(ratio).setScale(row.getAmtprecision(), 4);
                                totalCost = totalCost.add(diffCost);
                                if ((null != diffCost) && (diffCost.compareTo(BigDecimal.ZERO) != 0)) {
                                    createCalRetroActiveCostAdjustInfo(row, adjustInfoSet, elementCostMap, result, diffCost);
                                }
                            }
                        }
                    }
                }
            } else if (this.createCostAdjustInfo(row, adjustInfoSet)) {
                return null;
            }
        } else if (this.createCostAdjustInfo(row, adjustInfoSet)) {
            return null;
        }
        return adjustInfoSet;
    }

    /**
     * Spreads the given amount over elements in proportion to the row's element costs. Example:
     * actual cost 200, element cost 150 and amount 40 give 150/200 × 40 = 30. Each element is
     * rounded separately, so three equal elements sharing 10 each get 3.33. Unlike
     * createCostAdjustInfo, it leaves the row's element cost map unchanged.
     */
    private void createCalRetroActiveCostAdjustInfo(LocalRow row, Set<CostAdjustInfo> adjustInfoSet, Map<Long, BigDecimal> elementCostMap,
                                                    CalRetroActiveInfo result, BigDecimal outAdjustCost) {
        BigDecimal oldAdjustCost = row.getActualCost();
        CostAdjustInfo adjustInfo = createRetroCostAdjustInfo(row, "B", "V", null, result);
        for (Entry<Long, BigDecimal> entry : elementCostMap.entrySet()) {
            BigDecimal oldSubCost = entry.getValue();
            BigDecimal outSubCost = oldSubCost.divide(oldAdjustCost, 10, RoundingMode.HALF_UP).multiply(outAdjustCost).setScale(
                    row.getAmtprecision(), RoundingMode.HALF_UP);
            adjustInfo.setAdjustCost((CostSubElement) this.getElementMap().get(entry.getKey()), outSubCost);
        }
        adjustInfoSet.add(adjustInfo);
    }

    /**
     * Returns true when nothing was created, and the caller then returns null. Otherwise it builds
     * one call type "B" adjustment whose element amounts are proportional to the row's element
     * costs. It also writes those amounts back into the row's element cost map. The row's actual
     * cost must be non-zero or the division throws ArithmeticException.
     */
    private boolean createCostAdjustInfo(LocalRow row, Set<CostAdjustInfo> adjustInfoSet) {
        if (!this.outAdjustCostMap.containsKey(row.getEntryId())) {
            return true;
        }
        String callBillType = "B";
        CostAdjustInfo adjustInfo = null;
        BigDecimal oldAdjustCost = row.getActualCost();
        BigDecimal outAdjustCost = this.outAdjustCostMap.get(row.getEntryId());
        if (outAdjustCost.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
        adjustInfo = createCostAdjustInfo(row, callBillType, "V", null);
        for (Entry<Long, BigDecimal> entry : elementCostMap.entrySet()) {
            BigDecimal oldSubCost = entry.getValue();
            BigDecimal outSubCost = oldSubCost.divide(oldAdjustCost, 10, RoundingMode.HALF_UP).multiply(outAdjustCost).setScale(
                    row.getAmtprecision(), RoundingMode.HALF_UP);
            elementCostMap.put(entry.getKey(), outSubCost);
            adjustInfo.setAdjustCost((CostSubElement) this.getElementMap().get(entry.getKey()), outSubCost);
        }
        adjustInfoSet.add(adjustInfo);
        return false;
    }

    /**
     * Handles rows outside queue type "0". It tries the following in order, and the first that
     * applies wins: post row type "2" as is; keep a determined cost; use or defer a
     * destination-bill group cost; fetch a price for a zero balance; fetch a price for a negative
     * balance. Otherwise it issues at the running element unit costs, after first correcting a
     * negative unit cost.
     */
    private void calOutQueueCost(LocalRow row) {
        if ("2".equals(row.getRowtype())) {
            this.joinCalculate(row, null, null);
            return;
        }
        if (row.isCostDetermined()) {
            if (2 == this.getRunningMode()) {
                row.setCostpriceSourceType(CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
            }
            this.joinCalculate(row, null, null);
            if (row.isDestBill()) {
                this.tempInGroupRow.add(row);
            }
            return;
        }
        if (row.isDestBill()) {
            if (row.isGroupCostCalculated()) {
                CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, this.ctx.enableCoverdesigoutcost());
                this.joinCalculate(row, null, null);
                addCostUpdateInfo(row);
                CostAdjustInfo costAdjustInfo = this.addGroupBillCostAdjustInfo(row);
                if (costAdjustInfo != null) {
                    this.joinCalculate(costAdjustInfo);
                }
            } else {
                this.tempInGroupRow.add(row);
            }
            return;
        }
        BigDecimal qty = row.getBaseqty();
        BigDecimal currentTotalQty = this.getCurrentTotalQty();
        BigDecimal currentTotalCost = this.getCurrentTotalCost();
        // When the quantity is zero but a cost residue remains, the running unit costs are forced
        // to zero so the zero-price check below fires and issues do not carry the residue's old
        // price.
        if ((currentTotalQty.compareTo(BigDecimal.ZERO) == 0) && (currentTotalCost != null)
                && (currentTotalCost.compareTo(BigDecimal.ZERO) != 0)) {
            this.currentUnitCost = BigDecimal.ZERO;
            for (Entry<Long, BigDecimal> entry : this.currentElementUnitCost.entrySet()) {
                entry.setValue(BigDecimal.ZERO);
            }
        }
        // A zero price with a zero balance triggers a price fetch with code "E". This happens
        // unless the row is an inventory-transaction zero-cost row, and only when opening amounts
        // or inbound amounts are not all zero, or when the opening price setting is 0 and opening
        // quantities are all zero. On success the row posts at that price and processing stops; on
        // failure the flag is set and costing goes on at zero.
        if ((this.currentUnitCost.compareTo(BigDecimal.ZERO) == 0) && (currentTotalQty.compareTo(BigDecimal.ZERO) == 0)
                && (!row.isInvTxZeroCost())
                && ((!isBeginAmtAllZero()) || (!isInBillAllAmtZero())
                || ((getBeginPrice() == 0) && (isBeginQtyAllZero())))) {
            CostPriceResultInfo priceInfo = this.getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "E");
            if ((priceInfo != null) && (priceInfo.isSuccess())) {
                this.joinCalRpt(ResManager.loadKDString("零单价取价结果", "WeightedAvgAT_5", "fi-calx-algox", new Object[0]),
                        priceInfo, row);
                this.joinCalculate(row, null, priceInfo);
                row.setGroupCostCalculated(true);
                this.addCostUpdateInfo(row);
                return;
            }
            this.curUnitCostZero = true;
        }
        // The price for a negative balance is fetched once and reused for every following row
        // until an "IN" row clears it. A non-null but unsuccessful result is still reported and
        // posted. joinCalRpt then sets hasPriceFailed, and joinCalculate applies the price only
        // when it succeeded.
        if (currentTotalQty.compareTo(BigDecimal.ZERO) < 0) {
            if (this.negQtyPriceResult == null) {
                this.negQtyPriceResult = this.getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "M");
            }
            if (this.negQtyPriceResult != null) {
                this.joinCalRpt(ResManager.loadKDString("结存负库存取价结果", "MoveAddAccountTypeFunction_0", "fi-calx-algox",
                        new Object[0]), this.negQtyPriceResult, row);
                this.joinCalculate(row, null, this.negQtyPriceResult);
                row.setGroupCostCalculated(true);
                this.addCostUpdateInfo(row);
                return;
            }
        }
        // A negative unit cost is corrected by an outgoing adjustment worth (current element unit
        // cost − fetched unit cost) × balance quantity. Example: unit −2, price 5 and quantity 10
        // give (−2 − 5) × 10 = −70. Subtracting −70 turns the element total of −20 into 50, which
        // equals 5 × 10. The running unit cost is refreshed by that posting.
        if (this.currentUnitCost.compareTo(BigDecimal.ZERO) < 0) {
            CostPriceResultInfo priceInfo = this.getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "H");
            if ((priceInfo != null) && (priceInfo.isSuccess())) {
                this.joinCalRpt(ResManager.loadKDString("负单价取价结果", "MovedAvgIntimeAT_0", "fi-calx-algox", new Object[0]),
                        priceInfo, row);
                DynamicObject billType = (DynamicObject) this.ctx.getParamCache().getParamValue(Long.valueOf(this.getCalOrgId()),
                        "costsumbilltype");
                DynamicObject costAdjustOutBillType = billType;
                CostAdjustInfo adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType);
                for (Entry<Long, CostSubElement> priceEntry : this.getElementMap().entrySet()) {
                    Long elementId = priceEntry.getKey();
                    BigDecimal newUnitCost = (BigDecimal) priceInfo.getCostSubElementUnitcostMap().get(elementId);
                    if (newUnitCost == null) {
                        newUnitCost = BigDecimal.ZERO;
                    }
                    BigDecimal adjustUnitCost = ((BigDecimal) this.currentElementUnitCost.get(elementId)).subtract(newUnitCost);
                    adjustInfo.setAdjustCost((CostSubElement) this.getElementMap().get(elementId),
                            adjustUnitCost.multiply(currentTotalQty).setScale(row.getAmtprecision(), RoundingMode.HALF_UP));
                }
                this.joinCalculate(adjustInfo);
            } else {
                this.curUnitCostNegative = true;
            }
        }
        // A designated-cost row keeps its own element costs unless the
        // cover-designated-outbound-cost option is on. The other rows take the running element
        // unit costs.
        boolean designatedcost = row.isDesignatedcost();
        boolean coverdesigoutcost = this.ctx.enableCoverdesigoutcost();
        if ((!designatedcost) || ((designatedcost) && (coverdesigoutcost))) {
            for (Entry<Long, BigDecimal> entry : this.currentElementUnitCost.entrySet()) {
                Long elementId = entry.getKey();
                BigDecimal totalCost = this.getElementTotalCost(elementId);
                BigDecimal unitCost = entry.getValue();
                row.setDirectUnitCost(entry.getKey(), unitCost);
                // Issuing the whole balance takes the full element total, so no rounding residue
                // is left. Example: 3 units cost 10 at 3.3333333333 each; issuing 3 gives 10,
                // while issuing 1 gives 3.33.
                if (qty.compareTo(currentTotalQty) == 0) {
                    row.setDirectCost(entry.getKey(), totalCost);
                } else {
                    row.setDirectCost(elementId, unitCost.multiply(qty).setScale(this.getAmtPrecision(), RoundingMode.HALF_UP));
                }
            }
        }
        // The actual cost is rebuilt from the element costs just set, before the row is posted and
        // subtracted from the totals.
        row.refreshDirectActualCostByElement();
        this.joinCalculate(row, null, null);
        row.setGroupCostCalculated(true);
        this.addCostUpdateInfo(row);
    }

    /**
     * Adds a standalone report entry describing a price fetch. On success it marks the row's
     * source as a fetched price and sets its source bill number to the price name followed by the
     * bill number. It then writes the total unit price and one sub-entry per element; every
     * element id in the price result must exist in the element map.
     */
    private void joinCalRpt(String description, CostPriceResultInfo priceInfo, LocalRow row) {
        if (!priceInfo.isSuccess()) {
            this.hasPriceFailed = true;
        }
        int index = this.holder.createNewEntry();
        this.holder.setBillType(index, description);
        if (!priceInfo.isSuccess()) {
            this.holder.setInFormula(index, priceInfo.getErrMsg());
        } else {
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
            row.setSrcbillno(priceInfo.getSrcPriceName() + priceInfo.getSrcBillno());
            this.holder.setInFormula(index, this
                    .toBigDecimalString(priceInfo.getTotalUnitCost().setScale(this.getPricePrecision(), RoundingMode.HALF_UP)));
            for (Entry<Long, BigDecimal> priceEntry : priceInfo.getCostSubElementUnitcostMap().entrySet()) {
                int subIndex = this.holder.createNewSubEntry(index,
                        ((CostSubElement) this.getElementMap().get(priceEntry.getKey())).getName());
                this.holder.setInFormula(subIndex, priceInfo.getSrcPriceName() + ":" + this.toBigDecimalString(
                        priceEntry.getValue().setScale(this.getPricePrecision(), RoundingMode.HALF_UP)));
            }
        }
    }

    /**
     * Posts one row and documents it. It builds the bill-type label, applies a successful price,
     * applies gift or zero-cost overrides, and writes the before-balance formula and the row
     * formula. Next it adds the row to the totals or subtracts it, writes the after-balance
     * formula with refreshed unit costs, runs last-row clean-up and applies any neg2pos
     * correction. The price must be applied before the totals change, so that the row moves at
     * that price.
     */
    private void joinCalculate(LocalRow row, String exDescription, CostPriceResultInfo priceInfo) {
        int index = this.holder.createNewEntry(row);
        String costpricesource = row.getCostpricesource();
        String billtypestr = row.getBilltype();
        String costpriceSourceType = row.getCostpriceSourceType();
        boolean vouStr = false;
        String srcBillNo = null;
        boolean isGroupCost = false;
        boolean designatedcost = row.isDesignatedcost();
        boolean coverdesigoutcost = this.ctx.enableCoverdesigoutcost();
        // Row type "1" labels combine two facts, whether a voucher exists and whether a source
        // bill number is known, giving four formats. The group-cost wording is used when the price
        // source resolves to a group cost on a destination bill.
        if ("1".equals(row.getRowtype())) {
            if (row.isVoucher()) {
                vouStr = true;
            }
            if (StringUtils.isNotEmpty(costpricesource)) {
                String costPriceSourceStr = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                if ((StringUtils.isNotEmpty(costPriceSourceStr))
                        && (CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(costPriceSourceStr))
                        && (row.isDestBill())) {
                    srcBillNo = row.getSrcbillno();
                    isGroupCost = true;
                }
            }
            if ((StringUtils.isNotEmpty(costpriceSourceType))
                    && (CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(costpriceSourceType)) && (
                    (!designatedcost) || ((designatedcost) && (coverdesigoutcost)))) {
                srcBillNo = row.getSrcbillno();
            }
            if ((vouStr) && (srcBillNo != null)) {
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s（已生成凭证，来源单号：%2$s）", "CalculateOutCostPlugin_32",
                            "fi-calx-algox", new Object[0]), new Object[]{billtypestr, srcBillNo});
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s（已生成凭证，%2$s）", "CalculateOutCostPlugin_35", "fi-calx-algox",
                            new Object[0]), new Object[]{billtypestr, srcBillNo});
                }
                billtypestr = msg;
            } else if ((vouStr) && (srcBillNo == null)) {
                String msg = String.format(ResManager.loadKDString("%1$s（已生成凭证）", "CalculateOutCostPlugin_33", "fi-calx-algox",
                        new Object[0]), new Object[]{billtypestr});
                billtypestr = msg;
            } else if ((!vouStr) && (srcBillNo != null)) {
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s（来源单号：%2$s）", "CalculateOutCostPlugin_34", "fi-calx-algox",
                            new Object[0]), new Object[]{billtypestr, srcBillNo});
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s(%2$s)", "CalculateOutCostPlugin_36", "fi-calx-algox",
                            new Object[0]), new Object[]{billtypestr, srcBillNo});
                }
                billtypestr = msg;
            }
            // The plain label is stored first, and then the label with any rework price-source
            // suffix overwrites it.
            this.holder.setBillType(index, billtypestr);
            billtypestr = CostPriceLogHelper.appendPriceSourceIfRework(this.ctx, row, billtypestr);
            this.holder.setBillType(index, billtypestr);
        }
        if ("2".equals(row.getRowtype())) {
            String createtype = row.getCreatetype();
            if (StringUtils.isNotEmpty(createtype)) {
                this.holder.setDescribe(index, CostAdjustBilCreateTypeEnum.getEnumDesc(createtype));
                if (row.isVoucher()) {
                    String msg = String.format(ResManager.loadKDString("%1$s（已生成凭证）", "CalculateOutCostPlugin_33", "fi-calx-algox",
                            new Object[0]), new Object[]{billtypestr});
                    this.holder.setBillType(index, msg);
                }
            }
        }
        // An extra description replaces any label built above and is appended to the raw bill
        // type. Without one, priced rows show the price name, or the price error, next to the
        // label.
        if (exDescription != null) {
            this.holder.setBillType(index, row.getBilltype() + exDescription);
        } else {
            String curBillType = "";
            if (row.isPriced()) {
                CostPriceResultInfo billPriceInfo = row.getPriceResult();
                if (billPriceInfo.isSuccess()) {
                    row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                    curBillType = billtypestr + "(" + billPriceInfo.getSrcPriceName() + ")";
                    this.holder.setBillType(index, curBillType);
                } else {
                    this.holder.setBillType(index, row.getBilltype() + "(" + billPriceInfo.getErrMsg() + ")");
                }
            }
        }
        // A successful price overwrites the running unit costs before the row moves. Example: a
        // unit price of 5 for 2 units gives a direct cost of 10. Later rows start from this price
        // until the next recomputation with a positive balance.
        if ((priceInfo != null) && (priceInfo.isSuccess())) {
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
            if ((!designatedcost) || ((designatedcost) && (coverdesigoutcost))) {
                this.currentUnitCost = priceInfo.getTotalUnitCost();
                for (Entry<Long, BigDecimal> priceEntry : priceInfo.getCostSubElementUnitcostMap().entrySet()) {
                    this.currentElementUnitCost.put(priceEntry.getKey(), priceEntry.getValue());
                }
                for (Entry<Long, BigDecimal> entry : this.currentElementUnitCost.entrySet()) {
                    Long elementId = entry.getKey();
                    BigDecimal unitCost = entry.getValue();
                    row.setDirectUnitCost(entry.getKey(), unitCost);
                    row.setDirectCost(elementId,
                            unitCost.multiply(row.getBaseqty()).setScale(this.getAmtPrecision(), RoundingMode.HALF_UP));
                }
                row.refreshDirectActualCostByElement();
            }
        }
        // These overrides apply only when the row's cost is not determined and it is not a
        // group-calculated destination bill. A row type "0" present-flagged row becomes zero-cost
        // with a gift label. A row type "1" row becomes zero-cost when it is an
        // inventory-transaction zero-cost row, or when the inbound zero-cost option is on and all
        // inbound amounts were zero.
        if (((!row.isDestBill()) || (!row.isGroupCostCalculated())) && (!row.isCostDetermined())) {
            if ("0".equals(row.getRowtype())) {
                if (row.isPresent()) {
                    Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                    for (Long element : elementCostMap.keySet()) {
                        elementCostMap.put(element, BigDecimal.ZERO);
                        row.setDirectCost(element, BigDecimal.ZERO);
                        row.setDirectUnitCost(element, BigDecimal.ZERO);
                    }
                    row.setDirectUnitActualCost(BigDecimal.ZERO);
                    row.setActualCost(BigDecimal.ZERO, Boolean.valueOf(true));
                    row.refreshDirectActualCostByElement();
                    row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                    String msg = String.format(ResManager.loadKDString("%1$s（赠品）", "WeightedAvgAT_15", "fi-calx-algox", new Object[0]),
                            new Object[]{row.getBilltype()});
                    this.holder.setBillType(index, msg);
                }
            } else if (((row.isInvTxZeroCost()) || ((row.isEnableInBillZeroCost()) && (this.isInBillAllAmtZero())))
                    && ("1".equals(row.getRowtype()))) {
                row.setDirectUnitActualCost(BigDecimal.ZERO);
                Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                for (Long element : elementCostMap.keySet()) {
                    elementCostMap.put(element, BigDecimal.ZERO);
                    row.setDirectCost(element, BigDecimal.ZERO);
                    row.setDirectUnitCost(element, BigDecimal.ZERO);
                }
                row.setDirectUnitActualCost(BigDecimal.ZERO);
                row.setActualCost(BigDecimal.ZERO, Boolean.valueOf(true));
                row.refreshDirectActualCostByElement();
                row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                if (row.isInvTxZeroCost()) {
                    String msg = String.format(ResManager.loadKDString("%1$s（零成本）", "WeightedAvgAT_14", "fi-calx-algox", new Object[0]),
                            new Object[]{row.getBilltype()});
                    this.holder.setBillType(index, msg);
                }
            }
        }
        if ("1".equals(row.getRowtype())) {
            CostPriceSourceTypeEnum.setDescribeByCostpricesource(row, coverdesigoutcost, this.holder, index, null);
        }
        // Before-balance formula in the form quantity × unit = cost, ending with a newline because
        // the after-balance line is appended to it later.
        StringBuilder formula = new StringBuilder();
        BigDecimal currentTotalQty = this.getCurrentTotalQty();
        BigDecimal currentTotalCost = this.getCurrentTotalCost();
        formula.append(this.toBigDecimalString(currentTotalQty.setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        BigDecimal tempUnitCost = currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
        formula.append(this.toBigDecimalString(tempUnitCost.setScale(this.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(this.toBigDecimalString(currentTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
        formula.append('\n');
        this.holder.setBalanceFormula(index, formula.toString());
        Map<Long, CostSubElement> elementMap = this.getElementMap();
        Map<Long, Integer> subIndexMap = new HashMap(elementMap.size());
        // Element sub-entries are created only when the row's element cost or the element balance
        // is non-zero. subIndexMap remembers them so the after-balance lines go to the same
        // sub-entries.
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = row.getCost(elementId);
            BigDecimal elementTotalCost = (BigDecimal) this.getElementTotalCostMap().get(elementId);
            if ((elementCost.compareTo(BigDecimal.ZERO) != 0) || (elementTotalCost.compareTo(BigDecimal.ZERO) != 0)) {
                int subIndex = this.holder.createNewSubEntry(index, ((CostSubElement) entry.getValue()).getName());
                formula.setLength(0);
                formula.append(this.toBigDecimalString(
                        row.getCost(elementId).setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
                if ("0".equals(row.getQueuetype())) {
                    this.holder.setInFormula(subIndex, formula.toString());
                } else {
                    this.holder.setOutFormula(subIndex, formula.toString());
                }
                formula.setLength(0);
                formula.append(this.toBigDecimalString(currentTotalQty.setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                formula.append(currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? this.toBigDecimalString(
                        BigDecimal.ZERO.setScale(this.getPricePrecision(), RoundingMode.HALF_UP)) : this.toBigDecimalString(
                        elementTotalCost.divide(currentTotalQty, this.getPricePrecision(), RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(this.toBigDecimalString(
                        elementTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
                formula.append('\n');
                this.holder.setBalanceFormula(subIndex, formula.toString());
                subIndexMap.put(elementId, Integer.valueOf(subIndex));
            }
        }
        // Row movement formula: base quantity × unit actual cost = actual cost. It goes to the in
        // side for queue type "0" and to the out side otherwise.
        formula.setLength(0);
        formula.append(this.toBigDecimalString(row.getBaseqty().setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula
                .append(this.toBigDecimalString(row.getUnitActualCost().setScale(this.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(this.toBigDecimalString(row.getActualCost().setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
        if ("0".equals(row.getQueuetype())) {
            this.holder.setInFormula(index, formula.toString());
        } else {
            this.holder.setOutFormula(index, formula.toString());
        }
        // Queue type "0" rows add to the totals, and then a zero-cost inbound row with a non-zero
        // quantity resets the running unit costs. All other rows subtract.
        if ("0".equals(row.getQueuetype())) {
            sumToTotal(row);
            zeroInClearUnitCost(row);
        } else {
            substractToTotal(row);
        }
        formula.setLength(0);
        currentTotalCost = this.getCurrentTotalCost();
        currentTotalQty = this.getCurrentTotalQty();
        // The running unit cost is kept unchanged when the balance is zero or negative. Example: 2
        // units cost 10 are fully issued, leaving 0 and 0, and the unit cost stays 5. The next
        // issue is then costed at 5, because the zero-price and residue checks do not fire.
        BigDecimal unitCost = currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
        if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0) {
            this.currentUnitCost = unitCost;
        }
        formula.append(this.toBigDecimalString(currentTotalQty.setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(this.toBigDecimalString(unitCost.setScale(this.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(this.toBigDecimalString(currentTotalCost.setScale(this.getAmtPrecision(), RoundingMode.HALF_UP)));
        this.holder.appendBalanceFormula(index, formula.toString());
        for (Entry<Long, Integer> entry : subIndexMap.entrySet()) {
            formula.setLength(0);
            BigDecimal elementTotalCost = (BigDecimal) this.getElementTotalCostMap().get(entry.getKey());
            BigDecimal elementUnitCost = currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    : elementTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
            if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0) {
                this.currentElementUnitCost.put((Long) entry.getKey(), elementUnitCost);
            }
            formula.append(this.toBigDecimalString(currentTotalQty.setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(
                    this.toBigDecimalString(elementUnitCost.setScale(this.getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(this.toBigDecimalString(
                    elementTotalCost.setScale(row.getAmtprecision(), RoundingMode.HALF_UP)));
            this.holder.appendBalanceFormula(((Integer) entry.getValue()).intValue(), formula.toString());
        }
        // Last-row residue handling is skipped when the row is a row type "2" entry that has an
        // adjustment amount.
        boolean hasPerCostAdjust = (row.getRowtype().equals("2")) && (this.outAdjustCostMap.containsKey(row.getEntryId()));
        if ((!hasPerCostAdjust) && (this.isLastRow)) {
            this.dealSpCondition(row);
        }
        // neg2pos is set outside this class. After posting, each element total is adjusted to
        // element unit cost × new balance quantity, using adjustment = current − expected,
        // subtracted as call type "B". Example: total 30, unit 4, quantity 5 give expected 20 and
        // adjustment 10, leaving 20. An all-zero adjustment is marked empty instead of posted, and
        // the flag is cleared afterward.
        if (this.neg2pos) {
            DynamicObject billType = (DynamicObject) this.ctx.getParamCache().getParamValue(Long.valueOf(this.getCalOrgId()),
                    "costsumbilltype");
            DynamicObject costAdjustOutBillType = billType;
            CostAdjustInfo adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType);
            boolean notZeroAmt = false;
            for (Long elementId : this.getElementMap().keySet()) {
                BigDecimal elementUnitCost = (BigDecimal) row.getElementUnitCostMap().get(elementId);
                elementUnitCost = elementUnitCost == null ? BigDecimal.ZERO : elementUnitCost;
                BigDecimal expectCost = elementUnitCost.multiply(currentTotalQty).setScale(row.getAmtprecision(),
                        RoundingMode.HALF_UP);
                BigDecimal currcntElementCost = this.getElementTotalCost(elementId);
                BigDecimal adjustamt = currcntElementCost.subtract(expectCost);
                adjustInfo.setAdjustCost((CostSubElement) this.getElementMap().get(elementId), adjustamt);
                notZeroAmt = (notZeroAmt) || (adjustamt.compareTo(BigDecimal.ZERO) != 0);
            }
            if (notZeroAmt) {
                this.joinCalculate(adjustInfo);
            } else {
                adjustInfo.setEmptyEntry(true);
            }
            this.neg2pos = false;
        }
    }

    /**
     * 零进即清平均单价（加权平均成本，即时加权平均）
     */
    private void zeroInClearUnitCost(LocalRow row) {
        // A non-zero inbound quantity with all element costs zero resets every element unit cost
        // to zero. The overall unit cost is also reset, but only inside the loop, so an empty
        // element-unit-cost map leaves it unchanged.
        boolean inQtyNotZero = row.getBaseqty().compareTo(BigDecimal.ZERO) != 0;
        Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
        boolean allEleCostIsZero = true;
        for (Map.Entry<Long, BigDecimal> entry : elementCostMap.entrySet()) {
            if (entry.getValue().compareTo(BigDecimal.ZERO) != 0) {
                allEleCostIsZero = false; break;
            }
        }
        if ((inQtyNotZero) && (allEleCostIsZero)) {
            for (Map.Entry<Long, BigDecimal> entry : currentElementUnitCost.entrySet()) {
                currentUnitCost = BigDecimal.ZERO;
                entry.setValue(BigDecimal.ZERO);
            }
        }
    }

    /**
     * Runs after the last row unless diff-bill creation is "no". A zero quantity with leftover
     * cost is cleared by an outgoing adjustment equal to each element total; for example, a
     * residue of 0.01 becomes 0. The quantity and cost are read once beforehand, so when the
     * quantity is zero the sign product is 0 and the second branch cannot also run.
     */
    private void dealSpCondition(LocalRow row) {
        String creatediffbilltype = this.getCreateDiffBillType();
        if ("no".equals(creatediffbilltype)) {
            return;
        }
        CostAdjustInfo adjustInfo = null;
        BigDecimal currentTotalQty = this.getCurrentTotalQty();
        BigDecimal currentTotalCost = this.getCurrentTotalCost();
        if ((currentTotalQty.compareTo(BigDecimal.ZERO) == 0)
                && (currentTotalCost.compareTo(BigDecimal.ZERO) != 0)) {
            DynamicObject billType = (DynamicObject) this.ctx.getParamCache().getParamValue(Long.valueOf(this.getCalOrgId()),
                    "costsumbilltype");
            DynamicObject costAdjustOutBillType = billType;
            adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType);
            for (Entry<Long, BigDecimal> entry : this.getElementTotalCostMap().entrySet()) {
                BigDecimal totalCost = (BigDecimal) entry.getValue();
                Long elementId = entry.getKey();
                adjustInfo.setAdjustCost((CostSubElement) this.getElementMap().get(elementId), totalCost);
            }
            this.joinCalculate(adjustInfo);
        }
        // When the parameter is on and the balance quantity and cost have opposite signs, each
        // element total is reset to quantity × fetched price. Example: quantity 10, total −20 and
        // price 5 give a new cost of 50 and adjustment −(50 − (−20)) = −70. Subtracting it gives
        // 50. An element with no price is reset to zero, and a failed fetch changes nothing.
        Boolean dealNegPrice = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CALINTIME_DEAL_NEG_PRICE);
        if ((dealNegPrice) && (currentTotalQty.signum() * currentTotalCost.signum() < 0)) {
            CostPriceResultInfo result = this.getCostPrice(row.getHeadid(), row.getEntryId(),
                    row.getRowtype(), "H");
            if ((result == null) || (!result.isSuccess())) {
                return;
            }
            DynamicObject costAdjustOutBillType = (DynamicObject) this.ctx.getParamCache()
                    .getParamValue("costAdjustOutBillType");
            adjustInfo = createCostAdjustInfo(row, "B", "N", costAdjustOutBillType);
            for (Entry<Long, BigDecimal> entry : this.getElementTotalCostMap().entrySet()) {
                BigDecimal totalCost = (BigDecimal) entry.getValue();
                Long elementId = entry.getKey();
                BigDecimal newCost = BigDecimal.ZERO;
                if ((result.getCostSubElementUnitcostMap() != null)
                        && (result.getCostSubElementUnitcostMap().get(elementId) != null)) {
                    BigDecimal price = (BigDecimal) result.getCostSubElementUnitcostMap().get(elementId);
                    newCost = currentTotalQty.multiply(price).setScale(this.getAmtPrecision(), 4);
                    this.logger.info("checkRecentCost_negprice:newPrice:" + price + ",balQty:" + currentTotalQty + ",oldCost:" + totalCost);
                }
                BigDecimal adjustAmt = newCost.subtract(totalCost).negate();
                adjustInfo.setAdjustCost((CostSubElement) this.getElementMap().get(elementId), adjustAmt);
            }
            this.joinCalculate(adjustInfo);
        }
    }

    /**
     * The first matching message wins, in this order: failed price fetch, zero instant unit cost,
     * negative instant unit cost. Only if none applies does the base class decide.
     */
    @Override
    protected final String getEndErrorMsg() {
        if (this.hasPriceFailed) {
            return ResManager.loadKDString("存在取价失败的场景，结转失败。", "MovedAvgIntimeAT_2", "fi-calx-algox",
                    new Object[0]);
        }
        if (this.curUnitCostZero) {
            return ResManager.loadKDString("存在即时零单价，结转失败。", "MovedAvgIntimeAT_5", "fi-calx-algox",
                    new Object[0]);
        }
        if (this.curUnitCostNegative) {
            return ResManager.loadKDString("存在即时负单价，结转失败。", "MovedAvgIntimeAT_6", "fi-calx-algox",
                    new Object[0]);
        }
        return super.getEndErrorMsg();
    }

    /**
     * Posts a cost adjustment that has no quantity, so its movement formula is 0 × 0 = amount.
     * Call type "A" adds it to the totals on the in side; any other call type subtracts it on the
     * out side. Afterwards the unit costs are refreshed under the same positive-quantity rule as
     * row postings.
     */
    private void joinCalculate(CostAdjustInfo adjustInfo) {
        if (adjustInfo == null) {
            return;
        }
        int index = this.holder.createNewEntry(adjustInfo);
        StringBuilder formula = new StringBuilder();
        formula.append(this.toBigDecimalString(
                BigDecimal.ZERO.setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(this.toBigDecimalString(BigDecimal.ZERO.setScale(this.getPricePrecision())));
        formula.append('=');
        formula
                .append(this.toBigDecimalString(adjustInfo.getAdjustAmt().setScale(this.getAmtPrecision(), RoundingMode.HALF_UP)));
        if ("A".equals(adjustInfo.getCallBillType())) {
            this.holder.setInFormula(index, formula.toString());
        } else {
            this.holder.setOutFormula(index, formula.toString());
        }
        String invbillnum = CostPriceSourceTypeEnum.getCostAdjuestInvbillNum(adjustInfo);
        if (!StringUtils.isEmpty(invbillnum)) {
            String msg = String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)", "MoveAddAverageCalculate_14",
                    "fi-calx-algox", new Object[0]), new Object[]{invbillnum});
            this.holder.setBillType(index, msg);
        }
        formula.setLength(0);
        BigDecimal currentTotalQty = this.getCurrentTotalQty();
        BigDecimal currentTotalCost = this.getCurrentTotalCost();
        formula.append(this.toBigDecimalString(currentTotalQty.setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        BigDecimal tempUnitCost = currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
        formula.append(this.toBigDecimalString(tempUnitCost.setScale(this.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(this.toBigDecimalString(currentTotalCost.setScale(this.getAmtPrecision(), RoundingMode.HALF_UP)));
        formula.append('\n');
        this.holder.setBalanceFormula(index, formula.toString());
        Map<Long, CostSubElement> elementMap = this.getElementMap();
        Map<Long, Integer> subIndexMap = new HashMap(elementMap.size());
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = adjustInfo.getAdjustCost(elementId);
            BigDecimal elementTotalCost = (BigDecimal) this.getElementTotalCostMap().get(elementId);
            if ((elementCost.compareTo(BigDecimal.ZERO) != 0) || (elementTotalCost.compareTo(BigDecimal.ZERO) != 0)) {
                int subIndex = this.holder.createNewSubEntry(index, ((CostSubElement) entry.getValue()).getName());
                formula.setLength(0);
                formula.append(this.toBigDecimalString(
                        adjustInfo.getAdjustCost(elementId).setScale(this.getAmtPrecision(), RoundingMode.HALF_UP)));
                if ("A".equals(adjustInfo.getCallBillType())) {
                    this.holder.setInFormula(subIndex, formula.toString());
                } else {
                    this.holder.setOutFormula(subIndex, formula.toString());
                }
                formula.setLength(0);
                formula.append(this.toBigDecimalString(currentTotalQty.setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
                formula.append('*');
                formula.append(currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? this.toBigDecimalString(
                        BigDecimal.ZERO.setScale(this.getPricePrecision(), RoundingMode.HALF_UP)) : this.toBigDecimalString(
                        elementTotalCost.divide(currentTotalQty, this.getPricePrecision(), RoundingMode.HALF_UP)));
                formula.append('=');
                formula.append(this.toBigDecimalString(
                        elementTotalCost.setScale(this.getAmtPrecision(), RoundingMode.HALF_UP)));
                formula.append('\n');
                this.holder.setBalanceFormula(subIndex, formula.toString());
                subIndexMap.put(elementId, Integer.valueOf(subIndex));
            }
        }
        if ("A".equals(adjustInfo.getCallBillType())) {
            sumToTotal(adjustInfo);
        } else {
            substractToTotal(adjustInfo);
        }
        formula.setLength(0);
        currentTotalCost = this.getCurrentTotalCost();
        currentTotalQty = this.getCurrentTotalQty();
        BigDecimal unitCost = currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
        if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0) {
            this.currentUnitCost = unitCost;
        }
        formula.append(this.toBigDecimalString(currentTotalQty.setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
        formula.append('*');
        formula.append(this.toBigDecimalString(unitCost.setScale(this.getPricePrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        formula.append(this.toBigDecimalString(currentTotalCost.setScale(this.getAmtPrecision(), RoundingMode.HALF_UP)));
        this.holder.appendBalanceFormula(index, formula.toString());
        for (Entry<Long, Integer> entry : subIndexMap.entrySet()) {
            formula.setLength(0);
            BigDecimal elementTotalCost = (BigDecimal) this.getElementTotalCostMap().get(entry.getKey());
            BigDecimal elementUnitCost = currentTotalQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                    : elementTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);
            if (currentTotalQty.compareTo(BigDecimal.ZERO) > 0) {
                this.currentElementUnitCost.put((Long) entry.getKey(), elementUnitCost);
            }
            formula.append(this.toBigDecimalString(currentTotalQty.setScale(this.getQtyPrecision(), RoundingMode.HALF_UP)));
            formula.append('*');
            formula.append(
                    this.toBigDecimalString(elementUnitCost.setScale(this.getPricePrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            formula.append(this.toBigDecimalString(
                    elementTotalCost.setScale(this.getAmtPrecision(), RoundingMode.HALF_UP)));
            this.holder.appendBalanceFormula(((Integer) entry.getValue()).intValue(), formula.toString());
        }
    }

    @Override
    protected void beforeEndCalculated() {
        // Deferred rows are sorted by business date, then audit time, then queue type descending.
        // A null queue type among rows with equal dates stops the run with an exception naming
        // that row's bill number.
        this.tempInGroupRow.sort(new Comparator<LocalRow>() {
            @Override
            public int compare(LocalRow row1, LocalRow row2) {
                if (row1.getBizDate().equals(row2.getBizDate())) {
                    if (row1.getAuditTime().equals(row2.getAuditTime())) {
                        if ((row1.getQueuetype() != null) && (row2.getQueuetype() != null)) {
                            return 0 - row1.getQueuetype().compareTo(row2.getQueuetype());
                        }
                        String billno = row1.getQueuetype() == null ? row1.getBillnumber() : row2.getBillnumber();
                        String msg = String.format(ResManager.loadKDString("核算成本记录“%1$s”中，存在序列类型为空的分录，计算终止。",
                                "WeightedAvgAT_6", "fi-calx-algox", new Object[0]), new Object[]{billno});
                        throw new KDBizException(msg);
                    }
                    return row1.getAuditTime().compareTo(row2.getAuditTime());
                }
                return row1.getBizDate().compareTo(row2.getBizDate());
            }
        });
        // Each queued row is replaced by the grouped row for its entry id, so that group-cost
        // results from afterCalcGroupCost are used.
        List<LocalRow> rows = new ArrayList(16);
        for (LocalRow row : this.tempInGroupRow) {
            row = this.getGroupedRow(row.getEntryId());
            rows.add(row);
        }
        this.afterCalcGroupCost(rows);

        List<LocalRow> costNotDeterminedRows = new ArrayList(16);
        for (LocalRow row : rows) {
            // Group-calculated rows are posted now. Queue type "0" rows already posted at their
            // price in calInQueueCost are not posted again; the others get the deferred-cost
            // label. Uncosted, unpriced rows are collected. Every row then has its group
            // adjustment posted, and a null adjustment is ignored.
            if (row.isGroupCostCalculated()) {
                if (!row.isCostDetermined()) {
                    CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, this.ctx.enableCoverdesigoutcost());

                    if ("0".equals(row.getQueuetype())) {
                        addCostUpdateInfo(row);

                        if (!row.isPriced()) {
                            joinCalculate(row, ResManager.loadKDString("（延后获取成本）", "MovedAvgIntimeAT_1", "fi-calx-algox",
                                    new Object[0]), null);
                        }
                    } else {
                        addCostUpdateInfo(row);
                        joinCalculate(row, null, null);
                    }
                }
            } else if ((!row.isCostDetermined()) && (!row.isPriced())) {
                costNotDeterminedRows.add(row);
            }
            joinCalculate(this.addGroupBillCostAdjustInfo(row));
        }
        // Rows that are still uncosted are posted at the end with a "cost not determined" label,
        // and the report status is set to WARNING.
        if (!costNotDeterminedRows.isEmpty()) {
            this.holder.setCalStatus(RptStatus.WARNING);
            for (LocalRow costNotDeterminedRow : costNotDeterminedRows) {
                joinCalculate(costNotDeterminedRow, ResManager.loadKDString("（成本未确定）", "WeightedAvgAT_13", "fi-calx-algox", new Object[0]),
                        null);
            }
        }
    }

    @Override
    protected void afterEndCalculated() {
        // Nothing is written when the report status is ERROR. Records are matched by cost account
        // and material, then by divide-basis values when the range is empty or by calculation
        // range otherwise, and finally by calculation dimensions. Basedata properties are compared
        // as Long ids.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_recentcost");
        if (RptStatus.ERROR.getValue().equals(this.holder.getCalStatusValue())) {
            return;
        }
        QFilter filter = new QFilter("costaccount", "=", this.getCostAccountId());
        filter.and("material", "=", Long.valueOf(this.getMaterialId()));
        if (this.isEmptyRange()) {
            for (Entry<String, String> entry : this.getDivideBasisValueMap().entrySet()) {
                String property = (String) entry.getKey();
                if ((entityType.findProperty(property) instanceof BasedataProp)) {
                    filter.and(property, "=", Long.valueOf((String) entry.getValue()));
                } else {
                    filter.and(property, "=", entry.getValue());
                }
            }
        } else {
            filter.and("calrange", "=", Long.valueOf(this.getCalRangeId()));
        }

        for (Entry<String, String> entry : this.getCalDimensionMap().entrySet()) {
            String property = (String) entry.getKey();
            if ((entityType.findProperty(property) instanceof BasedataProp)) {
                filter.and(property, "=", Long.valueOf((String) entry.getValue()));
            } else {
                filter.and(property, "=", entry.getValue());
            }
        }
        DynamicObject[] recentCosts = BusinessDataServiceHelper.load("cal_recentcost",
                "id,costsubelement,price,recentqty,recentcost,calrptid", filter.toArray());
        for (DynamicObject recentCost : recentCosts) {
            // Removing the element from the map means each element is written once, either updated
            // here or created below. An existing record whose element has no unit cost is saved
            // unchanged.
            Long elementId = Long.valueOf(recentCost.getDynamicObject("costsubelement").getLong("id"));
            BigDecimal cost = (BigDecimal) this.currentElementUnitCost.remove(elementId);
            if (cost == null) {
                continue;
            }
            recentCost.set("recentcost", getElementTotalCost(elementId));
            recentCost.set("calrptid", this.holder.getCalRptID());
            recentCost.set("recentqty", getCurrentTotalQty());
            recentCost.set("price", cost);
        }
        SaveServiceHelper.save(recentCosts);
        // Elements still left in the map have no existing record, so new records are created with
        // the same key fields, the element's total cost, the balance quantity and the unit cost.
        if (!this.currentElementUnitCost.isEmpty()) {
            List<DynamicObject> addNewCost = new ArrayList(this.currentElementUnitCost.size());
            for (Entry<Long, BigDecimal> entry : this.currentElementUnitCost.entrySet()) {
                DynamicObject recentCost = BusinessDataServiceHelper.newDynamicObject("cal_recentcost");
                addNewCost.add(recentCost);
                recentCost.set("costaccount", this.getCostAccountId());
                recentCost.set("material", this.getMaterialId());
                Long costSubElementId = (Long) entry.getKey();
                recentCost.set("costelement", ((CostSubElement) this.getElementMap().get(costSubElementId)).getCostElementId());
                recentCost.set("costsubelement", costSubElementId);
                recentCost.set("currency", this.getCurrency());
                if (this.isEmptyRange()) {
                    for (Entry<String, String> divideEntry : this.getDivideBasisValueMap().entrySet()) {
                        String property = (String) divideEntry.getKey();
                        if ((entityType.findProperty(property) instanceof BasedataProp)) {
                            recentCost.set(property, Long.valueOf((String) divideEntry.getValue()));
                        } else {
                            recentCost.set(property, divideEntry.getValue());
                        }
                    }
                } else {
                    recentCost.set("calrange", this.getCalRangeId());
                }
                for (Entry<String, String> calDimensionEntry : this.getCalDimensionMap().entrySet()) {
                    String property = (String) calDimensionEntry.getKey();
                    if ((entityType.findProperty(property) instanceof BasedataProp)) {
                        recentCost.set(property, Long.valueOf((String) calDimensionEntry.getValue()));
                    } else {
                        recentCost.set(property, calDimensionEntry.getValue());
                    }
                }
                recentCost.set("recentcost", getElementTotalCost((Long) entry.getKey()));
                recentCost.set("calrptid", this.holder.getCalRptID());
                recentCost.set("recentqty", getCurrentTotalQty());
                recentCost.set("price", entry.getValue());
            }
            SaveServiceHelper.save((DynamicObject[]) addNewCost.toArray(new DynamicObject[addNewCost.size()]));
        }
    }
}
