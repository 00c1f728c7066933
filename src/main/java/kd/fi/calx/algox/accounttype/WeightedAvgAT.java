/*
 * Costs one inventory account by the weighted-average method and writes a readable calculation
 * trail to the report holder. calculateOut takes rows one at a time: inbound-queue rows add their
 * cost to the running balance, the first outbound row after inbound rows makes calAvgActualCost
 * set the unit price (balance cost over balance quantity, with an optional price lookup when it is
 * zero or negative), and outbound rows are costed at that price and subtracted. Destination bills
 * without a known group cost wait in tempInGroupRow until beforeEndCalculated, which also clears
 * leftover balance once quantity reaches zero. afterCalculated turns the flags gathered along the
 * way into report warnings.
 */
package kd.fi.calx.algox.accounttype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.calx.algox.CostAccount;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.constant.CostAdjustBilCreateTypeEnum;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;
import kd.fi.calx.algox.function.AccountTypeContext;
import kd.fi.calx.algox.groupbill.BillGroupRecord;
import kd.fi.calx.algox.groupbill.GroupBillHolder;
import kd.fi.calx.algox.helper.CostPriceLogHelper;
import kd.fi.calx.algox.helper.CostPriceSourceTypeHelper;
import kd.fi.calx.algox.helper.CostRecCalParamHelper;
import kd.fi.calx.algox.report.RptStatus;

/**
 * 
 *                  加权平均核算模型
 * 
 * 结转失败：当有成本出库时并且加权单价<0时，核算失败提示消息：“结转失败，单价<0，单据成本未更新，
 * 详细情况请查看单据。”
 */
public class WeightedAvgAT extends AbstractAccountType {

    private String beforeQueueType = "0";// 上一条分录的队列类型
    private BigDecimal outUnitActualCost = BigDecimal.ZERO;// 用于结存分录的出库单价
    private Map<Long, BigDecimal> elementUnitCost = new HashMap<>();// 用于结存分录的出库成本各要素的单价
    /**
     * Last outbound row costed in the weighted-price branch of calOutQueueCost that is ungrouped,
     * not a zero-cost transaction, and either has no designated cost or has it covered. Each row
     * reaching that branch resets it to null first, so it survives only when the most recent such
     * row qualifies. adjustExceptionAmt moves the end-of-period residue onto this row.
     */
    private LocalRow lastOutNotGroupedRow = null;
    /**
     * Most recently handled row, set by calculateOut and by the joins in beforeEndCalculated;
     * createDiffAdjustBill falls back to it when no ungrouped outbound row was seen.
     */
    private LocalRow lastRow = null;
    /**
     * Besides the zero or negative prices found while posting, insertCalRptLog also forces this
     * true when no outbound or grouped row appeared in the period.
     */
    private boolean isMinusPrice = false; // 是否出现负库存或负库存出库
    private boolean isExistInQueue = false; // 是否存在入库单据
    private boolean isGroupUnitCost = false; // 协同入库单是否存在0成本
    /**
     * Set only in joinCalculate, and only for destination bills not waiting in tempInGroupRow at
     * the moment they are posted.
     */
    private boolean isDestBillOutCalRpt = false;// 是否有目标单据参与计算
    private boolean isInBillUnitCost = true;// 是否入库单据单价都为0
    private boolean isAllNotInZeroInOutBizType = false;// 是否存在不属于零值出入库业务类型的目标入库单
    private boolean isDestBillUnitCost = false;// 目标单是否单价为0
    private boolean isExistOutAndGroupBill = false;// 当前核算周期内是否存在库存出库单据或者目标单据。用于判断是否为负库存

    /**
     * Read only by invalidCalBalOrPriceValid.
     */
    private boolean isPresent = false;// 是否赠品

    private boolean inBillAllAmtZero = true; // 期间的入库单金额都为0则为true 否则为false
    private boolean inBillAllQtyZero = true; // 期间的入库单数量都为0则为true 否则为false
    private boolean outBillAllUnitAmtZero = true; // 期间的出库单单价都为0则为true 否则为false

    /**
     * Values passed to setMarkZero: zeroCostMark for rows zeroed as zero-cost transactions or
     * because every inbound amount is zero, presentMark for zeroed gift rows.
     */
    private int zeroCostMark = 2;
    private int presentMark = 1;
    private static final long serialVersionUID = -4921967014055433092L;

    private AccountTypeContext ctx;
    /**
     * Set once a zero-price lookup in calAvgActualCost succeeds for a row whose designated cost
     * may be overwritten. Nothing in this class clears it, so every later outbound row costed at
     * the weighted price is labelled as fetched-price and carries priceResultNo as its source
     * number.
     */
    private boolean priceResultSuccess = false;
    private String priceResultNo;

    private LocalRow lastOutNotGroupUnCoverdRow = null;// 最后一个未成组的出库行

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

    /**
     * The base class receives the data set and running mode; this class keeps its own reference to
     * the context for the parameter and group-bill lookups below.
     */
    public WeightedAvgAT(AccountTypeContext ctx, DataSet dataSet, int runningMode,
        Map<Long, CostAccount> costAccountMap) {
        super(ctx, dataSet, runningMode, costAccountMap);
        this.ctx = ctx;
        // Read here because calculateOut consults it for every destination inbound row; the cast
        // assumes the parameter cache holds a Set of business type ids under this key.
        zeroInOutBizTypeIds = (Set<Long>)(ctx.getParamCache().getParamValue("zeroInOutBizTypeIds"));
    }

    @Override
    protected String[] getOrderByField() {
        // Queue type is the leading key. calculateOut computes the weighted price at each switch
        // from queue '0' to queue '1', so rows grouped by queue type keep that to a single switch,
        // with all inbound cost in the balance before the price is taken.
        return new String[] {"queuetype", "bizdate", "auditdate"};
    }

    @Override
    protected void calculateOut(LocalRow row) {
        String currentRowType = row.getQueuetype();

        // Report flags: any queue '0' row sets isExistInQueue; a queue '1' row, or a grouped row
        // of another queue type, sets isExistOutAndGroupBill, whose absence insertCalRptLog treats
        // as negative stock.
        if ("0".equals(currentRowType)) {
            isExistInQueue = true;
        } else if ("1".equals(currentRowType) || row.isInGroup()) {
            isExistOutAndGroupBill = true;
        }

        Long bizTypeId = row.getBizTypeId();

        // 目标入库单据不属于零值出入库业务类型
        if (row.isDestBill() && "0".equals(currentRowType) && !zeroInOutBizTypeIds.contains(bizTypeId)) {
            isAllNotInZeroInOutBizType = true;
        }

        // 由入库队列切换到出库队列时计算加权单价
        if ("0".equals(beforeQueueType) && "1".equals(currentRowType)) {
            // 计算结存分录
            calAvgActualCost(row);
        }

        beforeQueueType = currentRowType;

        // Any queue type other than '0' is routed to the outbound handler.
        if ("0".equals(currentRowType)) {
            // 计算入库队列
            calInQueueCost(row);
        } else {
            // 计算出库队列
            calOutQueueCost(row);
        }
        // Kept so createDiffAdjustBill has a row to attach an adjustment to when no ungrouped
        // outbound row exists.
        lastRow = row;
    }

    @Override
    protected void afterCalculated() {
        // Warnings are added only after the base class has finished its own end-of-run processing,
        // so the flags reflect every posted row.
        super.afterCalculated();
        insertCalRptLog();
    }

    private void insertCalRptLog() {

        // Only the results 0 (zero opening price) and -1 (negative opening price) are tested
        // below; any other value raises no opening-price warning.
        int beginPrice = getBeginPrice();

        // With no outbound or grouped row in the period, the case counts as negative stock, which
        // lets the opening-price warnings below fire.
        if (!isExistOutAndGroupBill) {
            isMinusPrice = true;
        }

        // 期初零单价时的例外计算状态
        if (beginPrice == 0) {
            // 入库金额=0、入库数量!=0、出库单价=0，不记录日志
            if (inBillAllAmtZero && !isInBillAllQtyZero() && outBillAllUnitAmtZero) {
                return;
            }
            // Every warning here also sets the report status to WARNING; setLog is given text
            // ending in a newline so several messages can follow one another.
            if (!isExistInQueue && isMinusPrice) {
                holder.setCalStatus(RptStatus.WARNING);
                holder.setLog(
                    ResManager.loadKDString("期初零单价且无入库。", "WeightedAvgAT_9", "fi-calx-algox") + "\n");
            }

            // Three routes to the same message: inbound rows exist, all joined at zero unit price,
            // and no destination bill was joined; no inbound row but a joined destination bill had
            // zero price; or both inbound and destination prices were zero.
            if (isExistInQueue && isInBillUnitCost && !isDestBillOutCalRpt && isMinusPrice) {
                holder.setCalStatus(RptStatus.WARNING);
                holder.setLog(
                    ResManager.loadKDString("期初零单价且入库全为0成本。", "WeightedAvgAT_10", "fi-calx-algox") + "\n");
            } else if (!isExistInQueue && isDestBillUnitCost && isMinusPrice) {
                holder.setCalStatus(RptStatus.WARNING);
                holder.setLog(
                    ResManager.loadKDString("期初零单价且入库全为0成本。", "WeightedAvgAT_10", "fi-calx-algox") + "\n");
            } else if (isInBillUnitCost && isDestBillUnitCost && isMinusPrice) {
                holder.setCalStatus(RptStatus.WARNING);
                holder.setLog(
                    ResManager.loadKDString("期初零单价且入库全为0成本。", "WeightedAvgAT_10", "fi-calx-algox") + "\n");
            }
        }
        // 期初负单价
        if (beginPrice == -1 && isMinusPrice) {
            holder.setCalStatus(RptStatus.WARNING);
            holder.setLog(ResManager.loadKDString("期初负单价", "WeightedAvgAT_11", "fi-calx-algox") + "\n");
        }

        // 跨核算范围成组入库(协同业务)含有零成本
        if (isGroupUnitCost && isAllNotInZeroInOutBizType && isDestBillOutCalRpt) {
            holder.setCalStatus(RptStatus.WARNING);
            holder.setLog(ResManager.loadKDString("跨核算范围成组入库单零成本", "WeightedAvgAT_12", "fi-calx-algox") + "\n");
        }
    }

    /**
     * Routes one inbound row. Excluded rows and destination bills whose group cost is unknown go
     * to tempInGroupRow; the rest are posted with joinCalculate, and posted rows get their cost
     * written back through addCostUpdateInfo. Membership in tempInGroupRow decides the closing
     * steps, so it is checked again at the end.
     */
    protected void calInQueueCost(LocalRow row) {
        boolean enableJoinCalute = row.isEnableJoinCalute();
        // Excluded rows keep no price source unless they are destination disassembly or adjustment
        // bills with a computed group cost; beforeEndCalculated posts them later with a 'not in
        // weighted calculation' label.
        if (!enableJoinCalute) {
            row.setCostpriceSourceType(null);
            if (row.isDestBill() && row.isGroupCostCalculated()) {
                // 组装拆卸、调整单的协同入库单取协同成本
                setDissAdjustCostPriceSourceDesign(row);
            }
            tempInGroupRow.add(row);
            return;
        }

        // Row type '2' (cost adjustment entries) is posted as is and returns early, so it is
        // neither written back nor counted by addQtyAmtMark.
        if ("2".equals(row.getRowtype())) {
            joinCalculate(row, null);
            return;
        }

        if (row.isCostDetermined()) {

            // In running mode 2 the price source type is taken from the last entry of the row's
            // cost price source.
            if (2 == getRunningMode()) {
                row.setCostpriceSourceType(
                    CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
            }
            // 单据来源凭证且与目标单据同核算范围不参与加权单价计算 当前核算单据为来源凭证且与目标单据不同核算范围 或者已取价
            if (!row.isVoucher() || !isGroupSrcBillInSameDomain(row) || row.isPriced()) {
                joinCalculate(row, null);
            }

            // Destination bills with a known group cost are offered an adjustment entry; the rest
            // wait in tempInGroupRow even when they were already posted above.
            if (row.isDestBill()) {
                // 如果当前核算范围成组，并且已经计算过成本，添加成本调整分录
                if (row.isGroupCostCalculated()) {
                    CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                    if (costAdjustInfo != null) {
                        joinCalculate(costAdjustInfo);
                    }
                } else {
                    tempInGroupRow.add(row);
                }
            }
        } else {
            // 该条在分录没有成本
            if (row.isDestBill()) {
                // 如果当前已经成组并已经计算
                if (row.isGroupCostCalculated()) {
                    // 协同单据类型
                    CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                    joinCalculate(row, null);
                } else {
                    // 已取价则参与计算
                    if (row.isPriced()) {
                        CostPriceResultInfo priceResult = row.getPriceResult();
                        if (priceResult != null && priceResult.isSuccess()) {
                            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                        }
                        joinCalculate(row, null);
                    }
                    // 放入协同列表中待定
                    tempInGroupRow.add(row);
                }
            } else {
                // 不是目标单据直接加到计算列表中
                joinCalculate(row, null);
            }
        }
        // Write-back happens for grouped rows with a computed cost and for successfully priced
        // rows; otherwise only for rows not waiting in tempInGroupRow.
        if ((row.isDestBill() && row.isGroupCostCalculated())
            || (row.isPriced() && row.getPriceResult().isSuccess())) {
            // 如果协同则添加具体的协同成本
            addCostUpdateInfo(row);
        } else if (!tempInGroupRow.contains(row)) {
            // 存在失败分录时不标记为已计算
            boolean isFailentryUnitCost = false;
            List<Object> profitPriceCalParamValues = row.getProfitPriceCalParamValues();
            if (profitPriceCalParamValues != null && profitPriceCalParamValues.size() > 0) {
                Long failentryid = (Long)CostRecCalParamHelper.getParamValue(
                    "isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,"
                        + "costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype",
                    profitPriceCalParamValues, "failentryid");
                if (failentryid != null && failentryid != 0L) {
                    isFailentryUnitCost = true;
                }
            }
            if (!isFailentryUnitCost) {
                row.setIscalculated(true);
            }
            // 更新单据单价和金额
            addCostUpdateInfo(row);
        }

        // Only rows not deferred are counted; beforeEndCalculated never calls addQtyAmtMark, so
        // deferred rows do not affect inBillAllQtyZero.
        if (!tempInGroupRow.contains(row)) {
            addQtyAmtMark(row);
        }
    }

    /**
     * Routes one outbound row. Exclusions and unknown group costs are deferred as for inbound
     * rows; ordinary outbound rows take the weighted price from calAvgActualCost, gift and
     * zero-cost rows are forced to zero, and the row is then subtracted from the balance and
     * written back.
     */
    private void calOutQueueCost(LocalRow row) {
        boolean enableJoinCalute = row.isEnableJoinCalute();
        if (!enableJoinCalute) {
            row.setCostpriceSourceType(null);
            if (row.isDestBill() && row.isGroupCostCalculated()) {
                // 组装拆卸、调整单的协同入库单取协同成本
                setDissAdjustCostPriceSourceDesign(row);
            }
            tempInGroupRow.add(row);
            return;
        }

        if ("2".equals(row.getRowtype())) {
            joinCalculate(row, null);
            return;
        }

        // A row with determined cost is posted at its own cost; destination bills are also put in
        // tempInGroupRow so beforeEndCalculated can add group adjustments.
        if (row.isCostDetermined()) {
            if (2 == getRunningMode()) {
                row.setCostpriceSourceType(
                    CostPriceSourceTypeEnum.getLastByCostPriceSource(row.getCostpricesource()));
            }
            joinCalculate(row, null);
            if (row.isDestBill()) {
                tempInGroupRow.add(row);
            }
        } else {
            if (row.isDestBill()) {
                // A computed group cost is posted and written back, and an adjustment entry is
                // posted when addGroupBillCostAdjustInfo returns one.
                if (row.isGroupCostCalculated()) {
                    // 协同单据类型
                    CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                    joinCalculate(row, null);
                    addCostUpdateInfo(row);
                    // 需要生成成本调整单
                    CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                    if (costAdjustInfo != null) {
                        joinCalculate(costAdjustInfo);
                    }

                } else {
                    tempInGroupRow.add(row);
                }
            } else {
                boolean designatedcost = row.isDesignatedcost();
                boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
                // A negative weighted price leaves the row's own cost untouched and marks the
                // report as an error; zero and positive prices are applied.
                if (outUnitActualCost.compareTo(BigDecimal.ZERO) >= 0) {
                    // Designated costs are replaced only when covering designated outbound cost is
                    // enabled.
                    if (!designatedcost || (designatedcost && coverdesigoutcost)) {
                        // 计算得出单价
                        row.setCostpriceSourceType(
                            CostPriceSourceTypeEnum.CALCULATE_COST_SPECIFICATION.getValue());
                        // Element cost equals element unit price times base quantity, rounded half
                        // up to the row's amount precision. Example: unit price 33.3333333333 and
                        // quantity 3 give 99.9999999999, stored as 100.00 at precision 2.
                        Set<Entry<Long, BigDecimal>> entrySet = elementUnitCost.entrySet();
                        for (Entry<Long, BigDecimal> entry : entrySet) {
                            row.setDirectUnitCost(entry.getKey(), entry.getValue());
                            row.setDirectCost(entry.getKey(),
                                entry.getValue().multiply(row.getBaseqty()).setScale(row.getAmtprecision(),
                                    RoundingMode.HALF_UP));
                        }
                        // The row's unit price is set to the whole weighted price, then the total
                        // cost is recomputed after the element costs change.
                        row.setDirectUnitActualCost(outUnitActualCost);
                        // 重新计算总成本
                        row.refreshDirectActualCostByElement();
                        // priceResultSuccess comes from a zero-price lookup in calAvgActualCost;
                        // the row is labelled as fetched-price and carries priceResultNo instead
                        // of its own source number.
                        if (priceResultSuccess) {
                            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                            row.setSrcbillno(priceResultNo);
                        }
                    }

                    // The zero rules below run after the weighted price and override it, even for
                    // rows whose designated cost was kept. Gift zeroing applies only to row type
                    // '0'; other row types go to the zero-cost check instead.
                    if ("0".equals(row.getRowtype())) {
                        if (row.isPresent()) {// 赠品核算金额为0
                            Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                            for (Long element : elementCostMap.keySet()) {
                                elementCostMap.put(element, BigDecimal.ZERO);
                                row.setDirectCost(element, BigDecimal.ZERO);
                                row.setDirectUnitCost(element, BigDecimal.ZERO);
                            }
                            row.setDirectUnitActualCost(BigDecimal.ZERO);
                            // 成本 = 0
                            row.setActualCost(BigDecimal.ZERO, Boolean.TRUE);
                            // 重新计算总成本
                            row.refreshDirectActualCostByElement();

                            // presentMark records that the zero came from the gift rule, and the
                            // price source becomes document-specified.
                            row.setMarkZero(presentMark);

                            row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());

                        }
                    } else if (row.isInvTxZeroCost()
                        || (row.isEnableInBillZeroCost() && isInBillAllAmtZero())) {
                        Map<Long, BigDecimal> elementCostMap = row.getElementCostMap();
                        // 本位币金额都要置0
                        for (Long element : elementCostMap.keySet()) {
                            elementCostMap.put(element, BigDecimal.ZERO);
                            row.setDirectCost(element, BigDecimal.ZERO);
                            row.setDirectUnitCost(element, BigDecimal.ZERO);
                        }
                        row.setDirectUnitActualCost(BigDecimal.ZERO);
                        // 成本 = 0
                        row.setActualCost(BigDecimal.ZERO, Boolean.TRUE);
                        // 重新计算总成本
                        row.refreshDirectActualCostByElement();

                        // zeroCostMark records that the zero came from the zero-cost rule rather
                        // than the gift rule.
                        row.setMarkZero(zeroCostMark);

                        row.setCostpriceSourceType(CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue());
                    }
                } else {
                    // No fallback cost is applied here; calAvgActualCost has already logged the
                    // negative price.
                    holder.setCalStatus(RptStatus.ERROR);
                }
                // The row is marked group-calculated and posted whatever the price sign;
                // lastOutNotGroupedRow is cleared first so it names this row only if the row
                // qualifies below.
                row.setGroupCostCalculated(true);
                lastOutNotGroupedRow = null;
                // 未成组且非零成本的出库行
                if (!row.isInGroup() && !row.isInvTxZeroCost()) {
                    if (coverdesigoutcost) {
                        // 选择了覆盖指定成本时,认为当前单据已经被处理了
                        lastOutNotGroupedRow = row;
                    } else if (!designatedcost) {
                        // 没有选择覆盖指定成本时,认为当前单据已经被处理了
                        lastOutNotGroupedRow = row;
                    }
                }
                // 没有成组
                if (!row.isInGroup()) {
                    lastOutNotGroupUnCoverdRow = row;
                }

                // Posting subtracts this row's cost from the running balance through
                // joinOutCalculate.
                joinCalculate(row, null);
                // 更新出库单据成本
                addCostUpdateInfo(row);
            }
        }
    }

    /**
     * 判断来源单据与目标单据是否同核算范围
     * 
     * @param destRow 目标单据
     */
    private boolean isGroupSrcBillInSameDomain(LocalRow destRow) {
        // Returns true as soon as one source entry of the destination's group record resolves to a
        // grouped row and is listed in same_domain_entryIds; no record, no source bills or a null
        // same_domain_entryIds give false.
        GroupBillHolder groupBillHolder = ctx.getGroupBillHolder();
        BillGroupRecord groupRecord = groupBillHolder.getDestRowRecordMap().get(destRow.getEntryId());
        if (groupRecord == null || !groupRecord.hasSrcBills()) {
            return false;
        }
        Set<Long> srcEntryIds = groupRecord.getSrcEntryIds();
        for (Long srcEntryId : srcEntryIds) {
            LocalRow srcRow = groupBillHolder.getGroupedLocalRow(srcEntryId, destRow.isCalbycostelement());
            // 来源单据是否同核算范围
            if (srcRow != null && same_domain_entryIds != null && same_domain_entryIds.contains(srcEntryId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the balance is flagged invalid, when every inbound amount is zero, or when
     * isPresent is set.
     */
    private boolean invalidCalBalOrPriceValid() {
        return (isInvalidCalBal() || (!isInvalidCalBal() && isInBillAllAmtZero()) || isPresent);
    }

    // 标记入库单数量是否都为0
    protected void addQtyAmtMark(LocalRow row) {

        // Only inbound rows that are not adjustments count, and a null base quantity counts as
        // zero. Example: one inbound row with quantity 5 clears inBillAllQtyZero; rows with
        // quantity 0 leave it as is.
        if ("0".equals(row.getQueuetype()) && !"2".equals(row.getRowtype())) {
            BigDecimal qty = row.getBaseqty() == null ? BigDecimal.ZERO : row.getBaseqty();

            // 入库数量不为0
            if (BigDecimal.ZERO.compareTo(qty) != 0) {
                setInBillAllQtyZero(false);
            }
        }
    }

    @Override
    protected void beforeEndCalculated() {
        // 排序
        tempInGroupRow.sort(new Comparator<LocalRow>() {

            @Override
            public int compare(LocalRow row1, LocalRow row2) {
                if (row1.getBizDate().equals(row2.getBizDate())) {
                    if (row1.getAuditTime().equals(row2.getAuditTime())) {
                        if ((row1.getQueuetype() != null) && (row2.getQueuetype() != null)) {
                            return 0 - row1.getQueuetype().compareTo(row2.getQueuetype());
                        } else {
                            // A null queue type on a full tie stops the run, naming the bill of
                            // whichever row has the null.
                            String billno = row1.getQueuetype() == null ? row1.getBillnumber() : row2.getBillnumber();
                            String msg = String.format(ResManager.loadKDString(
                                "核算成本记录“%1$s”中，存在序列类型为空的分录，计算终止。", "WeightedAvgAT_6", "fi-calx-algox"),
                                billno);
                            throw new KDBizException(msg);
                        }
                    } else {
                        return row1.getAuditTime().compareTo(row2.getAuditTime());
                    }
                }
                return row1.getBizDate().compareTo(row2.getBizDate());
            }
        });

        // afterCalcGroupCost is given the rows getGroupedRow returns for each entry id, not the
        // deferred objects themselves.
        List<LocalRow> rows = new ArrayList<>(16);
        for (LocalRow row : tempInGroupRow) {
            row = getGroupedRow(row.getEntryId());
            rows.add(row);
        }
        afterCalcGroupCost(rows);

        // 没指定成本未计算的数据
        List<LocalRow> costNotDeterminedRows = new ArrayList<>(16);
        // 再次循环进行处理
        for (LocalRow row : tempInGroupRow) {
            boolean enableJoinCalute = row.isEnableJoinCalute();
            if (!enableJoinCalute) {
                // Excluded rows are posted with a label in their deferred form, without the
                // grouped lookup.
                joinCalculate(row, ResManager.loadKDString("（不参与加权计算）", "WeightedAvgAT_0", "fi-calx-algox"));
            } else {
                row = getGroupedRow(row.getEntryId());
                // A grouped row is handled here if its cost was not determined, or if it is a
                // same-domain voucher that calInQueueCost kept out of the balance; other rows go
                // to the not-determined list or are left as already posted.
                if (row.isGroupCostCalculated()
                    && (!row.isCostDetermined() || (row.isVoucher() && isGroupSrcBillInSameDomain(row)
                        && !row.isPriced()))) {
                    CostPriceSourceTypeHelper.setCostpriceSourceByGroup(row, ctx.enableCoverdesigoutcost());
                    if ("0".equals(row.getQueuetype())) {
                        // Voucher inbound rows are posted but their cost is not written back.
                        if (!row.isVoucher()) {
                            addCostUpdateInfo(row);
                        }
                        // Priced inbound rows reaching this branch were already posted by
                        // calInQueueCost, so only unpriced ones are posted here, labelled by
                        // whether their source is in the same domain.
                        if (!row.isPriced()) {
                            if (row.isVoucher() && isGroupSrcBillInSameDomain(row)) {
                                joinCalculate(row,
                                    ResManager.loadKDString("（同核算范围不参与加权计算）", "WeightedAvgAT_21", "fi-calx-algox"));
                            } else {
                                joinCalculate(row,
                                    ResManager.loadKDString("（不参与加权计算）", "WeightedAvgAT_0", "fi-calx-algox"));
                            }
                            lastRow = row;
                        }

                    } else {
                        // Outbound group rows are written back and posted without a label, which
                        // subtracts them from the balance.
                        addCostUpdateInfo(row);
                        // 计算协同单据
                        joinCalculate(row, null);
                        lastRow = row;
                    }
                } else if (!row.isCostDetermined() && !row.isPriced()) {
                    costNotDeterminedRows.add(row);
                }

                // 需要生成成本调整单
                CostAdjustInfo costAdjustInfo = addGroupBillCostAdjustInfo(row);
                if (costAdjustInfo != null) {
                    joinCalculate(costAdjustInfo);
                }
            }
        }
        // A single undetermined row is enough to lower the report status to a warning.
        if (!costNotDeterminedRows.isEmpty()) {
            holder.setCalStatus(RptStatus.WARNING);
        }
        // 处理没有计算的分录
        for (LocalRow costNotDeterminedRow : costNotDeterminedRows) {
            joinCalculate(costNotDeterminedRow, ResManager.loadKDString("（成本未确定）", "WeightedAvgAT_13", "fi-calx-algox"));
        }

        // 成本域异常生成成本调整单是否需要生成调整单
        String creatediffbilltype = getCreateDiffBillType();
        // 为不生成的时候不进行处理
        if ("no".equals(creatediffbilltype)) {
            return;
        }

        Map<Long, BigDecimal> diffMap = getAdjustDiff();
        if (diffMap == null || diffMap.isEmpty()) {
            return;
        } else if ("diffbalance".equals(creatediffbilltype)) {
            // 差异直接放置于本期出库
            if (isAdjustLastOutNotGrouedRow(diffMap)) {
                // 差异直接放置于本期出库不进行加权计算
                adjustExceptionAmt();
                return;
            }
        } else if ("diffadjust".equals(creatediffbilltype)) {
            // 差异生成金额调整单
            if (isAdjustLastOutNotGrouedRow(diffMap)) {
                // 差异直接放置于本期出库不进行加权计算
                adjustExceptionAmt();
                return;
            }

            // 异常单据记录
            if ((lastOutNotGroupUnCoverdRow != null) || (lastRow != null)) {
                createDiffAdjustBill();
            }
        }
    }

    /**
     * 判断当前成本差异是否调整到lastOutNotGroupedRow
     * 
     * @param diffMap 每个要素差异成本
     * @return 是否调整
     */
    private boolean isAdjustLastOutNotGrouedRow(Map<Long, BigDecimal> diffMap) {
        // The residue may go onto the row only if, for every element, row cost plus residue is
        // zero or has the same sign as the row quantity; with no candidate row it may not.
        // Example: quantity 5, element cost 100, residue -3 gives 97, allowed; residue -120 gives
        // -20, refused.
        if (lastOutNotGroupedRow == null) {
            return false;
        }

        BigDecimal qty = lastOutNotGroupedRow.getBaseqty();
        for (Entry<Long, BigDecimal> diffEntry : diffMap.entrySet()) {
            Long elementId = diffEntry.getKey();
            BigDecimal cost = diffEntry.getValue();
            BigDecimal billCost = lastOutNotGroupedRow.getCost(elementId);
            int signum = billCost.add(cost).signum();
            if ((signum != 0) && (signum != qty.signum())) {
                return false;
            }
        }
        return true;
    }

    private void createDiffAdjustBill() {
        // The bill type for the adjustment comes from the calculation organisation's
        // 'costsumbilltype' parameter.
        DynamicObject billType = (DynamicObject)ctx.getParamCache()
            .getParamValue(Long.valueOf(getCalOrgId()), "costsumbilltype");
        DynamicObject costAdjustOutBillType = (DynamicObject)billType;
        CostAdjustInfo adjustInfo = null;

        // 记录在最后一个未被协同到的单子上
        if (lastOutNotGroupUnCoverdRow != null) {
            adjustInfo = createCostAdjustInfo(lastOutNotGroupUnCoverdRow, "B", "N", costAdjustOutBillType);
        } else {
            adjustInfo = createCostAdjustInfo(lastRow, "B", "N", costAdjustOutBillType);
        }
        // Each element's adjust cost is set to that element's whole remaining balance, including
        // elements whose balance is zero.
        for (Entry<Long, BigDecimal> entry : getElementTotalCostMap().entrySet()) {
            BigDecimal totalCost = entry.getValue();
            Long elementId = entry.getKey();
            adjustInfo.setAdjustCost(getElementMap().get(elementId), totalCost);
        }
        joinCalculate(adjustInfo);
    }

    private Map<Long, BigDecimal> getAdjustDiff() {

        // Returns null unless the closing quantity is exactly zero and the closing cost lies
        // within the allowed residue; a null limit or a null total cost means no limit. Example:
        // quantity 0, cost 0.03, limit 0.05 returns the nonzero element balances; cost 0.08
        // returns null.
        BigDecimal currentQty = getCurrentTotalQty();
        // 只有当存货的期末结存数量为0时才进行成本差异
        if (currentQty.compareTo(BigDecimal.ZERO) != 0) {
            return null;
        }

        Map<Long, BigDecimal> diffMap = new HashMap<>(16);
        Map<Long, BigDecimal> elementCostMap = getElementTotalCostMap();
        // 成本域取值参数 成本差异额度
        BigDecimal diffrange = getDiffrange();

        // 期末存货总差异
        BigDecimal currentTotalCost = getCurrentTotalCost();
        // 差异额度如果为空，则不进行限制
        if (diffrange == null // 成本异常差异界限
            || currentTotalCost == null // 成本异常差异额度
            || !(currentTotalCost.abs().compareTo(diffrange) > 0)) { // 期末结存公式 结存数量=0& 结存金额abs()<=成本域异常差异额度
            for (Entry<Long, BigDecimal> balance : elementCostMap.entrySet()) {
                Long elementid = balance.getKey();
                BigDecimal cost = balance.getValue();
                // Zero element balances are left out, so an all-zero balance yields an empty map
                // and the caller stops.
                if (cost.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                diffMap.put(elementid, cost);
            }
        } else {
            return null;
        }

        return diffMap;
    }

    /**
     * Posts an adjustment entry: call bill type 'A' is shown as inbound and added to the balance
     * through sumToTotal, any other value as outbound and subtracted through substractToTotal. A
     * null info posts nothing.
     */
    private void joinCalculate(CostAdjustInfo adjustInfo) {
        if (adjustInfo == null) {
            return;
        }

        // 添加分录
        int index = holder.createNewEntry(adjustInfo);
        StringBuilder formula = new StringBuilder();

        // Formula amounts are rounded half up to the amount precision for display only; the
        // balance itself changes through sumToTotal or substractToTotal.
        formula.append(toBigDecimalString(adjustInfo.getAdjustAmt().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

        if ("A".equals(adjustInfo.getCallBillType())) {
            holder.setInFormula(index, formula.toString());
        } else {
            holder.setOutFormula(index, formula.toString());
        }

        // 非直接存成本调整的单据需要列示单据号
        String invbillnum = CostPriceSourceTypeEnum.getCostAdjuestInvbillNum(adjustInfo);
        // Only adjustments tied to a stock bill get their bill type replaced by a label carrying
        // that bill's number.
        if (!StringUtils.isEmpty(invbillnum)) {
            String msg = String.format(ResManager.loadKDString("成本调整单(对应库存单据号：%1$s)",
                "MoveAddAverageCalculate_14", "fi-calx-algox"), invbillnum);
            holder.setBillType(index, msg);
        }

        // The balance formula is written in two halves: 'before ± adjustment =' now, and the new
        // balance appended after the totals change. Example: balance 500.00 and an 'A' adjustment
        // of 20.00 give '500.00+20.00=520.00'.
        formula.setLength(0);
        BigDecimal currentTotalCost = getCurrentTotalCost();
        formula.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        if ("A".equals(adjustInfo.getCallBillType())) {
            formula.append('+');
        } else {
            formula.append('-');
        }
        formula.append(toBigDecimalString(adjustInfo.getAdjustAmt().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        formula.append('=');
        holder.setBalanceFormula(index, formula.toString());

        // 按要素列示调整金额和结存
        Map<Long, CostSubElement> elementMap = getElementMap();
        Map<Long, Integer> subIndexMap = new HashMap<>(elementMap.size());
        for (Entry<Long, CostSubElement> entry : elementMap.entrySet()) {
            Long elementId = entry.getKey();
            BigDecimal elementCost = adjustInfo.getAdjustCost(elementId);
            BigDecimal elementTotalCost = getElementTotalCostMap().get(elementId);
            // 某一项要素没有影响，则不影响
            if (elementCost.compareTo(BigDecimal.ZERO) == 0 && elementTotalCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            int subIndex = -1;
            if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                subIndex = holder.createNewSubEntry(index, entry.getValue().getName());
            }
            formula.setLength(0);
            formula.append(toBigDecimalString(adjustInfo.getAdjustCost(elementId)));
            if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                if ("A".equals(adjustInfo.getCallBillType())) {
                    holder.setInFormula(subIndex, formula.toString());
                } else {
                    holder.setOutFormula(subIndex, formula.toString());
                }
            }
            formula.setLength(0);
            formula.append(toBigDecimalString(elementTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            if ("A".equals(adjustInfo.getCallBillType())) {
                formula.append('+');
            } else {
                formula.append('-');
            }
            formula.append(toBigDecimalString(elementCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            formula.append('=');
            if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                holder.setBalanceFormula(subIndex, formula.toString());
                subIndexMap.put(elementId, subIndex);
            }
        }
        // The totals change only here, after every 'before' figure has been written.
        if ("A".equals(adjustInfo.getCallBillType())) {
            sumToTotal(adjustInfo);
        } else {
            substractToTotal(adjustInfo);
        }

        formula.setLength(0);
        currentTotalCost = getCurrentTotalCost();
        formula.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.appendBalanceFormula(index, formula.toString());
        // subIndexMap is empty unless costing by element, so per-element closing balances are
        // appended only to sub-entries that were created.
        for (Entry<Long, Integer> entry : subIndexMap.entrySet()) {
            formula.setLength(0);
            BigDecimal elementTotalCost = getElementTotalCostMap().get(entry.getKey());
            formula.append(toBigDecimalString(elementTotalCost));
            holder.appendBalanceFormula(entry.getValue(), formula.toString());
        }
    }

    /**
     * Moves every nonzero element balance onto lastOutNotGroupedRow, which callers check is
     * non-null. The first such element creates the report entry and adds the whole balance to the
     * row's actual cost; each element's residue is then added to the row's element cost and
     * removed from the running total. Example: row cost 300.00 and residue 0.02 give 300.02 and a
     * balance of 0.
     */
    private void adjustExceptionAmt() {
        Integer index = null;
        for (Entry<Long, BigDecimal> entry : getElementTotalCostMap().entrySet()) {
            BigDecimal elementCost = entry.getValue();
            if (elementCost.compareTo(BigDecimal.ZERO) != 0) {
                // The parent entry is created at the first nonzero element, so an all-zero balance
                // adds no entry.
                if (index == null) {
                    BigDecimal currentTotalCost = getCurrentTotalCost();
                    index = holder.createNewEntry(lastOutNotGroupedRow);
                    String msg = String.format(
                        ResManager.loadKDString("%1$s（处理期末异常余额）", "WeightedAvgAT_1", "fi-calx-algox"),
                        lastOutNotGroupedRow.getBilltype());
                    holder.setBillType(index, msg);
                    // 加权平均校验
                    StringBuilder formula = new StringBuilder();
                    formula.append(toBigDecimalString(lastOutNotGroupedRow.getActualCost()));
                    formula.append('+');
                    // 实际影响金额
                    formula.append(toBigDecimalString(currentTotalCost));
                    formula.append('=');
                    formula.append(toBigDecimalString(lastOutNotGroupedRow.getActualCost().add(currentTotalCost)));
                    holder.setOutFormula(index, formula.toString());
                    // 公式 上一期结存-实际分摊金额
                    formula.setLength(0);
                    // The balance formula shows the whole residue taken out, ending at zero.
                    formula.append(toBigDecimalString(currentTotalCost));
                    formula.append('-');
                    formula.append(toBigDecimalString(currentTotalCost));
                    formula.append('=');
                    formula.append(toBigDecimalString(BigDecimal.ZERO));
                    holder.setBalanceFormula(index, formula.toString());
                    // 实际影响后的总成本
                    lastOutNotGroupedRow.setActualCost(lastOutNotGroupedRow.getActualCost().add(currentTotalCost),
                        true);
                }
                Long elementId = entry.getKey();
                BigDecimal cost = entry.getValue();
                int subIndex = -1;
                // Per-element sub-entries and their formulas exist only when costing by element;
                // subIndex stays -1 otherwise and is never used.
                if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                    subIndex = holder.createNewSubEntry(index, getElementMap().get(elementId).getName());
                }
                String msg = String
                    .format(ResManager.loadKDString("%1$s（处理期末异常余额）", "WeightedAvgAT_1", "fi-calx-algox"), lastOutNotGroupedRow.getBilltype());
                holder.setBillType(index, msg);
                // 加权平均校验
                StringBuilder formula = new StringBuilder();
                formula.append(toBigDecimalString(lastOutNotGroupedRow.getCost(elementId)));
                formula.append('+');
                formula.append(toBigDecimalString(cost));
                formula.append('=');
                formula.append(toBigDecimalString(lastOutNotGroupedRow.getCost(elementId).add(cost)));
                if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                    holder.setOutFormula(subIndex, formula.toString());
                }
                // 核算总成本
                addTotalCostElementCost(elementId, cost.negate());
                // 公式 上一期结存-实际分摊金额
                formula.setLength(0);
                formula.append(toBigDecimalString(cost));
                formula.append('-');
                formula.append(toBigDecimalString(cost));
                formula.append('=');
                formula.append(toBigDecimalString(BigDecimal.ZERO));
                if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                    holder.setBalanceFormula(subIndex, formula.toString());
                }
                // 实际影响后的总成本
                lastOutNotGroupedRow.setCost(elementId, lastOutNotGroupedRow.getCost(elementId).add(cost));
            }
        }
        // The total is recomputed and written back even when no element was moved.
        lastOutNotGroupedRow.refreshDirectActualCostByElement();
        // 更新单据成本
        addCostUpdateInfo(lastOutNotGroupedRow);
    }

    /**
     * 计算加权单价：加权单价 = 当前结存金额 / 当前结存数量，并按要素计算各要素单价；
     * 零单价或负单价时按配置取价。
     * 
     * @param row
     */
    protected void calAvgActualCost(LocalRow row) {

        // 当前结存数量与金额
        BigDecimal currentTotalQty = getCurrentTotalQty();
        BigDecimal currentTotalCost = getCurrentTotalCost();

        // 结存数量不为0时计算加权单价
        if (BigDecimal.ZERO.compareTo(currentTotalQty) != 0) {
            outUnitActualCost = currentTotalCost.divide(currentTotalQty, 10, RoundingMode.HALF_UP);

            // 计算各个要素的单价
            for (Long elementId : getElementMap().keySet()) {
                BigDecimal unitElementCost =
                    getElementTotalCost(elementId).divide(currentTotalQty, 10, RoundingMode.HALF_UP);
                elementUnitCost.put(elementId, unitElementCost);
            }
        } else {
            for (Long elementId : getElementMap().keySet()) {
                elementUnitCost.put(elementId, BigDecimal.ZERO);
            }
        }

        // 添加计算分录
        int lastPriceIndex = holder.createNewEntry();
        StringBuilder sb = new StringBuilder();
        holder.setBillType(lastPriceIndex, ResManager.loadKDString("加权计算结果", "WeightedAvgAT_3", "fi-calx-algox"));
        sb.append(toBigDecimalString(outUnitActualCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
        sb.append('=');
        sb.append(toBigDecimalString(currentTotalCost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        sb.append('/');
        sb.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
        holder.setInFormula(lastPriceIndex, sb.toString());

        Set<Entry<Long, BigDecimal>> entrySet = elementUnitCost.entrySet();
        for (Entry<Long, BigDecimal> entry : entrySet) {
            sb.setLength(0);
            Long elementId = entry.getKey();
            BigDecimal unitCost = entry.getValue();
            // 单价=零不进行显示
            if (unitCost.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            int subIndex = -1;
            if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                subIndex = holder.createNewSubEntry(lastPriceIndex, getElementMap().get(elementId).getName());
            }
            sb.append(toBigDecimalString(unitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            sb.append('=');
            sb.append(toBigDecimalString(getElementTotalCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            sb.append('/');
            sb.append(toBigDecimalString(currentTotalQty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));

            if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                holder.setInFormula(subIndex, sb.toString());
            }
        }

        // Warns on a zero price unless the opening amounts are all zero together with the pattern
        // of zero inbound amounts, some nonzero inbound quantity and zero outbound unit prices.
        if (outUnitActualCost.compareTo(BigDecimal.ZERO) == 0
            && (!isBeginAmtAllZero()
                || !(isInBillAllAmtZero() && !isInBillAllQtyZero() && outBillAllUnitAmtZero))) {
            holder.setCalStatus(RptStatus.WARNING);
            holder.setLog(ResManager.loadKDString("加权单价为零", "WeightedAvgAT_8", "fi-calx-algox") + "\n");
        }

        // A lookup replaces a zero price only when zero-price lookup is enabled and there was
        // opening or inbound cost, or nothing at all came in while the opening price and quantity
        // were zero.
        if (outUnitActualCost.compareTo(BigDecimal.ZERO) == 0 && ctx.enableZeroPrice()) {
            if (!isBeginAmtAllZero()
                || !isInBillAllAmtZero()
                || (getBeginPrice() == 0 && isBeginQtyAllZero() && (isInBillAllQtyZero() && isInBillAllAmtZero()))) {

                lastPriceIndex = holder.createNewEntry();
                sb.setLength(0);

                holder.setBillType(lastPriceIndex,
                    ResManager.loadKDString("零单价取价结果", "WeightedAvgAT_5", "fi-calx-algox"));

                // The lookup is keyed by the first outbound row's head and entry ids and row type,
                // with lookup kind 'E'.
                CostPriceResultInfo priceResult =
                    getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(), "E");
                // 取价失败备注取价结果 否则标记已来源于取价
                if (!priceResult.isSuccess()) {
                    // On failure the error message is shown in the entry and the price stays zero.
                    holder.setInFormula(lastPriceIndex, priceResult.getErrMsg());
                } else {
                    boolean designatedcost = row.isDesignatedcost();
                    boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();
                    // Source labelling applies only when the row's designated cost may be
                    // overwritten; the row's own srcbillno is set only if empty, and then becomes
                    // priceResultNo.
                    if (!designatedcost || (designatedcost && coverdesigoutcost)) {
                        priceResultSuccess = true;
                        priceResultNo = priceResult.getSrcPriceName() + priceResult.getSrcBillno();// 更新单据编号
                        // 在本期核算期间出现零单价、取生效价的场景 取生效价只用其中一个单据的来源单号
                        if (StringUtils.isEmpty(row.getSrcbillno())) {
                            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                            row.setSrcbillno(priceResult.getSrcPriceName() + priceResult.getSrcBillno());
                            priceResultNo = row.getSrcbillno();// 更新单据编号
                        }
                    }
                    // Since this branch starts from a zero price, outUnitActualCost ends as the
                    // sum of the fetched element prices, missing elements counting as zero.
                    // Example: element prices 4.5 and 1.5 give 6.0.
                    for (Entry<Long, CostSubElement> priceEntry : getElementMap().entrySet()) {
                        Long elementId = priceEntry.getKey();
                        BigDecimal unitCost = priceResult.getCostSubElementUnitcostMap().get(elementId);
                        if (unitCost == null) {
                            unitCost = BigDecimal.ZERO;
                        }
                        elementUnitCost.put(elementId, unitCost);
                        outUnitActualCost = outUnitActualCost.add(unitCost);
                        if (unitCost.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }

                        int subIndex = -1;
                        if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                            subIndex =
                                holder.createNewSubEntry(lastPriceIndex, priceEntry.getValue().getName());
                            holder.setInFormula(subIndex, priceResult.getSrcPriceName() + ":"
                                + toBigDecimalString(unitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                        }
                    }

                    sb.append(priceResult.getSrcPriceName());
                    sb.append(':');
                    sb.append(toBigDecimalString(outUnitActualCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                    holder.setInFormula(lastPriceIndex, sb.toString());
                }
            }
        }

        // Negative prices are looked up only when enabled, with lookup kind 'L'; on success the
        // price is rebuilt from zero as the sum of fetched element prices and the report gets a
        // warning.
        if (outUnitActualCost.compareTo(BigDecimal.ZERO) < 0 && ctx.enableAvgNegPrice()) {
            lastPriceIndex = holder.createNewEntry();
            sb.setLength(0);

            holder.setBillType(lastPriceIndex,
                ResManager.loadKDString("加权负单价取价结果", "WeightedAvgAT_16", "fi-calx-algox"));

            CostPriceResultInfo priceResult = getCostPrice(row.getHeadid(), row.getEntryId(), row.getRowtype(),
                "L");
            // 取价失败备注取价结果 否则标记已来源于取价
            if (!priceResult.isSuccess()) {
                holder.setInFormula(lastPriceIndex, priceResult.getErrMsg());
            } else {
                outUnitActualCost = BigDecimal.ZERO;
                for (Entry<Long, CostSubElement> priceEntry : getElementMap().entrySet()) {
                    Long elementId = priceEntry.getKey();
                    BigDecimal unitCost = priceResult.getCostSubElementUnitcostMap().get(elementId);
                    if (unitCost == null) {
                        unitCost = BigDecimal.ZERO;
                    }
                    elementUnitCost.put(elementId, unitCost);
                    outUnitActualCost = outUnitActualCost.add(unitCost);
                    if (unitCost.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    int subIndex = -1;
                    if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                        subIndex = holder.createNewSubEntry(lastPriceIndex, priceEntry.getValue().getName());
                        holder.setInFormula(subIndex, priceResult.getSrcPriceName() + ":"
                            + toBigDecimalString(unitCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                    }

                }

                sb.append(priceResult.getSrcPriceName());
                sb.append(':');
                sb.append(toBigDecimalString(outUnitActualCost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
                holder.setInFormula(lastPriceIndex, sb.toString());
                holder.setCalStatus(RptStatus.WARNING);

            }
        }

        // 仍为负单价时结转失败
        if (outUnitActualCost.compareTo(BigDecimal.ZERO) < 0) {
            // 在末尾添加信息,告诉用户单据成本未更新
            holder.appendInFormula(lastPriceIndex, " \n" + ResManager
                .loadKDString("结转失败，单价 < 0，单据成本未更新，详细情况请查看单据。", "WeightedAvgAT_4", "fi-calx-algox"));
            // 设置错误状态
            holder.setCalStatus(RptStatus.ERROR);
            holder.setLog(ResManager.loadKDString("加权负单价", "WeightedAvgAT_7", "fi-calx-algox") + "\n");
        }

    }

    @SuppressWarnings("rawtypes")
    protected void joinCalculate(LocalRow row, String exDescription) {

        String rowType = row.getQueuetype();
        if ("0".equals(rowType)) {// 入库队列
            joinInCalculate(row, exDescription);
        }

        if ("1".equals(rowType)) { // 出库队列
            joinOutCalculate(row, exDescription);
        }

        // 记录目标单据已参与计算
        if (row.isDestBill() && !tempInGroupRow.contains(row)) {
            isDestBillOutCalRpt = true;
            if (row.getUnitActualCost().compareTo(BigDecimal.ZERO) == 0) {
                // 更新目标单价是否单价为0
                isDestBillUnitCost = true;
            }
        }
    }

    /**
     * Writes one inbound report entry and adds the row into the running balance; the label,
     * quantity formula and balance formula are built around that single update.
     */
    private void joinInCalculate(LocalRow row, String exDescription) {
        // 添加分录
        int parentIndex = holder.createNewEntry(row);
        BigDecimal unitactualcost = row.getUnitActualCost();
        BigDecimal qty = row.getBaseqty();
        BigDecimal actualcost = row.getActualCost();

        String billtypestr = row.getBilltype();
        boolean vouStr = false;
        String srcBillNo = null;
        boolean isGroupCost = false;
        // For row type '1' the label shows voucher status and, where known, the group source bill
        // or the fetched-price source number.
        if ("1".equals(row.getRowtype())) {
            boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();

            if (StringUtils.isEmpty(exDescription)) {
                // 取价成功时更新为来源于取价
                if (row.isPriced()) {
                    CostPriceResultInfo priceInfo = row.getPriceResult();
                    if (priceInfo.isSuccess()) {
                        row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                    }
                }
            }

            // 设置描述信息
            CostPriceSourceTypeEnum.setDescribeByCostpricesource(row, coverdesigoutcost, holder, parentIndex,
                exDescription);

            String costpricesource = row.getCostpricesource();
            String costpriceSourceType = row.getCostpriceSourceType();
            boolean designatedcost = row.isDesignatedcost();
            if (row.isVoucher()) {
                vouStr = true;
            }
            // 在本核算范围内从协同中获取成本参与核算
            if (StringUtils.isNotEmpty(costpricesource)) { // 指定成本或协同成本记录
                String costPriceSourceStr = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);

                if (StringUtils.isNotEmpty(costPriceSourceStr)
                    && CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(costPriceSourceStr)
                    && row.isDestBill()) {
                    srcBillNo = row.getSrcbillno();
                    isGroupCost = true;
                }
            }

            // 来源于取价
            if (StringUtils.isNotEmpty(costpriceSourceType)
                && CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(costpriceSourceType)) {
                if ((!designatedcost || (designatedcost && coverdesigoutcost))) {// 覆盖或没有指定成本
                    srcBillNo = row.getSrcbillno();
                }

            }
            // Label choice: voucher with source number, voucher only, or source number only;
            // neither leaves the bill type unchanged. Group sources use the 'source bill number'
            // wording.
            if (vouStr && srcBillNo != null) {
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s（已生成凭证，来源单号：%2$s）",
                        "CalculateOutCostPlugin_32", "fi-calx-algox"), billtypestr, srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s（已生成凭证，%2$s）",
                        "CalculateOutCostPlugin_35", "fi-calx-algox"), billtypestr, srcBillNo);
                }
                billtypestr = msg;
            } else if (vouStr && srcBillNo == null) {
                String msg = String.format(ResManager.loadKDString("%1$s（已生成凭证）",
                    "CalculateOutCostPlugin_33", "fi-calx-algox"), billtypestr);
                billtypestr = msg;
            } else if (!vouStr && srcBillNo != null) {
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s（来源单号：%2$s）",
                        "CalculateOutCostPlugin_34", "fi-calx-algox"), billtypestr, srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s(%2$s)",
                        "CalculateOutCostPlugin_36", "fi-calx-algox"), billtypestr, srcBillNo);
                }
                billtypestr = msg;
            }
            holder.setBillType(parentIndex, billtypestr);
        }

        // Adjustment rows show their creation type, and a voucher label when a voucher exists.
        if ("2".equals(row.getRowtype())) {
            String createtype = row.getCreatetype();
            if (StringUtils.isNotEmpty(createtype)) {
                holder.setDescribe(parentIndex, CostAdjustBilCreateTypeEnum.getEnumDesc(createtype));
                if (row.isVoucher()) {
                    String msg = String.format(ResManager.loadKDString("%1$s（已生成凭证）",
                        "CalculateOutCostPlugin_33", "fi-calx-algox"), billtypestr);
                    holder.setBillType(parentIndex, msg);
                }
            }
        }

        // An extra description wins over every other label; otherwise later setBillType calls
        // replace earlier ones, so a gift or zero-cost label replaces the fetched-price label.
        if (exDescription != null) {
            holder.setBillType(parentIndex, billtypestr + exDescription);
        } else {
            String curBillType = "";
            // 设置入库单来源于取价
            if (row.isPriced()) {
                CostPriceResultInfo priceInfo = row.getPriceResult();
                if (priceInfo.isSuccess()) {
                    curBillType = String.format(
                        ResManager.loadKDString("%1$s（来源于取价）", "WeightedAvgAT_2", "fi-calx-algox"),
                        billtypestr);
                    holder.setBillType(parentIndex, curBillType);
                } else {
                    holder.setBillType(parentIndex, billtypestr + "(" + priceInfo.getErrMsg() + ")");
                }
            }
            if (row.isPresent()) {// 如果是赠品
                curBillType = String.format(ResManager.loadKDString("%1$s（赠品）",
                    "WeightedAvgAT_15", "fi-calx-algox"), billtypestr);
                holder.setBillType(parentIndex, curBillType);
            } else if (row.isInvTxZeroCost()) {
                curBillType = String.format(ResManager.loadKDString("%1$s（零成本）",
                    "WeightedAvgAT_14", "fi-calx-algox"), billtypestr);
                holder.setBillType(parentIndex, curBillType);
            }
        }

        String rowType = row.getRowtype();
        Set<Entry<Long, CostSubElement>> elementEntrys = getElementMap().entrySet();
        // 如果是成本调整分录
        Map<Integer, Long> idxElementMap = new HashMap<>();
        // Adjustment rows show only their amount; other rows show quantity × price = amount, each
        // rounded to its own precision. Example: 10 × 12.5 = 125.00.
        if ("2".equals(rowType)) {
            holder.setInFormula(parentIndex,
                toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));

            for (Entry<Long, CostSubElement> entry : elementEntrys) {
                // 成本要素影响值为0，不进行处理
                if (row.getCost(entry.getKey()).compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                if (!ctx.getParamCache().isCalByElement(getCostAccountId())) {
                    // 不按要素核算
                    continue;
                }
                int subEntryIndex = holder.createNewSubEntry(parentIndex, entry.getValue().getName());
                idxElementMap.put(subEntryIndex, entry.getKey());
                holder.setInFormula(subEntryIndex,
                    toBigDecimalString(row.getCost(entry.getKey()).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            }
        } else {
            // 添加表达式
            StringBuilder inFormula = new StringBuilder();
            inFormula.append(toBigDecimalString(qty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            inFormula.append('*');
            inFormula.append(toBigDecimalString(unitactualcost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            inFormula.append('=');
            inFormula.append(toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            holder.setInFormula(parentIndex, inFormula.toString());

            // These flags feed insertCalRptLog: a grouped row at zero or negative price counts as
            // negative stock, a grouped zero price marks group zero cost, and any nonzero price
            // clears isInBillUnitCost.
            if (row.isInGroup() && unitactualcost.compareTo(BigDecimal.ZERO) <= 0) {
                // 协同单据是否单价<0,负库存，负库存出库
                isMinusPrice = true;
            }
            if (row.isInGroup() && unitactualcost.compareTo(BigDecimal.ZERO) == 0) {
                // 协同入库单是否存在0成本
                isGroupUnitCost = true;
            }

            if (unitactualcost.compareTo(BigDecimal.ZERO) != 0) {
                // 更新入库单单价是否都0
                isInBillUnitCost = false;
            }

            // A nonzero inbound amount clears both the flag kept through setWeightInBillAmtAllZero
            // and this class's inBillAllAmtZero.
            if ("0".equals(row.getQueuetype()) && BigDecimal.ZERO.compareTo(actualcost) != 0) {
                // 入库单金额不全为0
                setWeightInBillAmtAllZero(false);

                inBillAllAmtZero = false;
            }

            // 各个要素的成本值
            for (Entry<Long, CostSubElement> entry : elementEntrys) {
                // 成本要素影响值为0，不进行处理
                if (row.getCost(entry.getKey()).compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                inFormula.setLength(0);
                Long elementId = entry.getKey();
                // Element sub-entries, and the element balance formulas built from idxElementMap,
                // exist only when costing by element.
                if (ctx.getParamCache().isCalByElement(getCostAccountId())) {// 按要素核算
                    int subEntryIndex = holder.createNewSubEntry(parentIndex, entry.getValue().getName());
                    idxElementMap.put(subEntryIndex, elementId);
                    inFormula
                        .append(toBigDecimalString(row.getCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
                    holder.setInFormula(subEntryIndex, inFormula.toString());
                }
            }

        }
        // 添加计算公式
        StringBuilder sb = new StringBuilder();
        // Each balance formula captures the total before sumToTotal and appends the total after
        // it, so these steps must stay in this order. Example: 1000.00+200.00=1200.00.
        sb.setLength(0);
        sb.append(toBigDecimalString(getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        sb.append('+');
        sb.append(toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        sb.append('=');
        Map<Integer, StringBuilder> balanceSbMap = new HashMap<>(idxElementMap.size());
        for (Entry<Integer, Long> entry : idxElementMap.entrySet()) {
            StringBuilder balanceFormula = new StringBuilder();
            Long elementId = entry.getValue();
            balanceFormula
                .append(toBigDecimalString(getElementTotalCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            balanceFormula.append('+');
            balanceFormula
                .append(toBigDecimalString(row.getCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            balanceFormula.append('=');
            balanceSbMap.put(entry.getKey(), balanceFormula);
        }
        sumToTotal(row);
        sb.append(toBigDecimalString(getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.setBalanceFormula(parentIndex, sb.toString());
        for (Entry<Integer, Long> entry : idxElementMap.entrySet()) {
            Long elementId = entry.getValue();
            Integer subIndex = entry.getKey();
            StringBuilder balanceFormula = balanceSbMap.get(subIndex);
            balanceFormula
                .append(toBigDecimalString(getElementTotalCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            holder.setBalanceFormula(subIndex, balanceFormula.toString());
        }

    }

    /**
     * Mirror of joinInCalculate for outbound rows: formulas use '-' and substractToTotal, a zero
     * or negative unit price sets isMinusPrice, and a nonzero price on a queue '1' row clears
     * outBillAllUnitAmtZero. Unlike inbound rows there is no gift label.
     */
    private void joinOutCalculate(LocalRow row, String exDescription) {
        // 添加分录
        int parentIndex = holder.createNewEntry(row);
        BigDecimal unitactualcost = row.getUnitActualCost();
        BigDecimal qty = row.getBaseqty();
        BigDecimal actualcost = row.getActualCost();

        String billtypestr = row.getBilltype();
        boolean vouStr = false;
        String srcBillNo = null;
        boolean isGroupCost = false;
        if ("1".equals(row.getRowtype())) {
            boolean coverdesigoutcost = ctx.enableCoverdesigoutcost();

            if (StringUtils.isEmpty(exDescription)) {// 取价成功时更新为来源于取价
                if (row.isPriced()) {
                    CostPriceResultInfo priceInfo = row.getPriceResult();
                    if (priceInfo.isSuccess()) {
                        row.setCostpriceSourceType(CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue());
                    }
                }
            }

            // 设置描述信息
            CostPriceSourceTypeEnum.setDescribeByCostpricesource(row, coverdesigoutcost, holder, parentIndex,
                exDescription);

            String costpricesource = row.getCostpricesource();
            String costpriceSourceType = row.getCostpriceSourceType();
            boolean designatedcost = row.isDesignatedcost();
            if (row.isVoucher()) {
                vouStr = true;
            }
            // 在本核算范围内从协同中获取成本参与核算
            if (StringUtils.isNotEmpty(costpricesource)) { // 指定成本或协同成本记录
                String costPriceSourceStr = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
                if (StringUtils.isNotEmpty(costPriceSourceStr)
                    && CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue().equals(costPriceSourceStr)
                    && row.isDestBill()) {
                    srcBillNo = row.getSrcbillno();
                    isGroupCost = true;
                }
            }

            // 来源于取价
            if (StringUtils.isNotEmpty(costpriceSourceType)
                && CostPriceSourceTypeEnum.GET_COST_SPECIFICATION.getValue().equals(costpriceSourceType)) {
                if ((!designatedcost || (designatedcost && coverdesigoutcost))) {// 覆盖或没有指定成本
                                                                                 // ，否则不写入 来源单据编号
                    srcBillNo = row.getSrcbillno();
                }
            }
            if (vouStr && srcBillNo != null) {
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s（已生成凭证，来源单号：%2$s）",
                        "CalculateOutCostPlugin_32", "fi-calx-algox"), billtypestr, srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s（已生成凭证，%2$s）",
                        "CalculateOutCostPlugin_35", "fi-calx-algox"), billtypestr, srcBillNo);
                }
                billtypestr = msg;
            } else if (vouStr && srcBillNo == null) {
                String msg = String.format(ResManager.loadKDString("%1$s（已生成凭证）",
                    "CalculateOutCostPlugin_33", "fi-calx-algox"), billtypestr);
                billtypestr = msg;
            } else if (!vouStr && srcBillNo != null) {
                String msg = null;
                if (isGroupCost) {
                    msg = String.format(ResManager.loadKDString("%1$s（来源单号：%2$s）",
                        "CalculateOutCostPlugin_34", "fi-calx-algox"), billtypestr, srcBillNo);
                } else {
                    msg = String.format(ResManager.loadKDString("%1$s(%2$s)",
                        "CalculateOutCostPlugin_36", "fi-calx-algox"), billtypestr, srcBillNo);
                }
                billtypestr = msg;
            }
            holder.setBillType(parentIndex, billtypestr);
            // 回炉重算时追加取价来源
            billtypestr = CostPriceLogHelper.appendPriceSourceIfRework(ctx, row, billtypestr);
            holder.setBillType(parentIndex, billtypestr);
        }

        if ("2".equals(row.getRowtype())) {
            String createtype = row.getCreatetype();
            if (StringUtils.isNotEmpty(createtype)) {
                holder.setDescribe(parentIndex, CostAdjustBilCreateTypeEnum.getEnumDesc(createtype));
                if (row.isVoucher()) {
                    String msg = String.format(ResManager.loadKDString("%1$s（已生成凭证）",
                        "CalculateOutCostPlugin_33", "fi-calx-algox"), billtypestr);
                    holder.setBillType(parentIndex, msg);
                }
            }
        }

        // As for inbound rows, an extra description wins; otherwise a zero-cost label replaces the
        // fetched-price label.
        if (exDescription != null) {
            holder.setBillType(parentIndex, billtypestr + exDescription);
        } else {
            String curBillType = "";
            // 设置来源于取价
            if (row.isPriced()) {
                CostPriceResultInfo priceInfo = row.getPriceResult();
                if (priceInfo.isSuccess()) {
                    curBillType = String.format(
                        ResManager.loadKDString("%1$s（来源于取价）", "WeightedAvgAT_2", "fi-calx-algox"),
                        billtypestr);
                    holder.setBillType(parentIndex, curBillType);
                } else {
                    holder.setBillType(parentIndex, billtypestr + "(" + priceInfo.getErrMsg() + ")");
                }
            }
            if (row.isInvTxZeroCost()) {
                curBillType = String.format(ResManager.loadKDString("%1$s（零成本）",
                    "WeightedAvgAT_14", "fi-calx-algox"), billtypestr);
                holder.setBillType(parentIndex, curBillType);
            }
        }

        String rowType = row.getRowtype();
        Set<Entry<Long, CostSubElement>> elementEntrys = getElementMap().entrySet();
        // 如果是成本调整分录
        Map<Integer, Long> idxElementMap = new HashMap<>();
        // Adjustment rows show only their amount in the outbound column; other rows show quantity
        // × price = amount.
        if ("2".equals(rowType)) {
            holder.setOutFormula(parentIndex,
                toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            for (Entry<Long, CostSubElement> entry : elementEntrys) {
                // 成本要素影响值为0，不进行处理
                if (row.getCost(entry.getKey()).compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                if (!ctx.getParamCache().isCalByElement(getCostAccountId())) {
                    continue;
                }
                int subEntryIndex = holder.createNewSubEntry(parentIndex, entry.getValue().getName());
                idxElementMap.put(subEntryIndex, entry.getKey());
                holder.setOutFormula(subEntryIndex, toBigDecimalString(
                    row.getCost(entry.getKey()).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            }
        } else {
            // 添加表达式
            StringBuilder inFormula = new StringBuilder();
            inFormula.append(toBigDecimalString(qty.setScale(getQtyPrecision(), RoundingMode.HALF_UP)));
            inFormula.append('*');
            inFormula.append(toBigDecimalString(unitactualcost.setScale(getPricePrecision(), RoundingMode.HALF_UP)));
            inFormula.append('=');
            inFormula.append(toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            holder.setOutFormula(parentIndex, inFormula.toString());

            // 单价<=0视为负库存或负库存出库
            if (unitactualcost.compareTo(BigDecimal.ZERO) <= 0) {
                isMinusPrice = true;
            }

            if ("1".equals(row.getQueuetype()) && BigDecimal.ZERO.compareTo(unitactualcost) != 0) {
                setWeightOutBillUnitAmtAllZero(false);
                outBillAllUnitAmtZero = false;
            }

            // 各个要素的成本值
            for (Entry<Long, CostSubElement> entry : elementEntrys) {
                // 成本要素影响值为0，不进行处理
                if (row.getCost(entry.getKey()).compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                inFormula.setLength(0);
                Long elementId = entry.getKey();
                if (ctx.getParamCache().isCalByElement(getCostAccountId())) {
                    int subEntryIndex = holder.createNewSubEntry(parentIndex, entry.getValue().getName());
                    idxElementMap.put(subEntryIndex, elementId);
                    inFormula
                        .append(toBigDecimalString(row.getCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
                    holder.setOutFormula(subEntryIndex, inFormula.toString());
                }
            }

        }
        // 添加计算公式
        StringBuilder sb = new StringBuilder();
        // Same two-step balance formula as inbound, with the total read before and after
        // substractToTotal. Example: 1200.00-300.00=900.00.
        sb.setLength(0);
        sb.append(toBigDecimalString(getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        sb.append('-');
        sb.append(toBigDecimalString(actualcost.setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        sb.append('=');
        Map<Integer, StringBuilder> balanceSbMap = new HashMap<>(idxElementMap.size());
        for (Entry<Integer, Long> entry : idxElementMap.entrySet()) {
            StringBuilder balanceFormula = new StringBuilder();
            Long elementId = entry.getValue();
            balanceFormula
                .append(toBigDecimalString(getElementTotalCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            balanceFormula.append('-');
            balanceFormula
                .append(toBigDecimalString(row.getCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            balanceFormula.append('=');
            balanceSbMap.put(entry.getKey(), balanceFormula);
        }
        substractToTotal(row);
        sb.append(toBigDecimalString(getCurrentTotalCost().setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
        holder.setBalanceFormula(parentIndex, sb.toString());
        for (Entry<Integer, Long> entry : idxElementMap.entrySet()) {
            Long elementId = entry.getValue();
            Integer subIndex = entry.getKey();
            StringBuilder balanceFormula = balanceSbMap.get(subIndex);
            balanceFormula
                .append(toBigDecimalString(getElementTotalCost(elementId).setScale(getAmtPrecision(), RoundingMode.HALF_UP)));
            holder.setBalanceFormula(subIndex, balanceFormula.toString());
        }

    }

    @Override
    protected DataSet filterEndDate(DataSet data, Date costatenddate) {
        if (costatenddate != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("costatenddate", costatenddate);
            data = data.filter("bizdate <= costatenddate", map).filter("rowtype in ('1','2')");
        }
        return data;
    }

    /**
     * 是否需要更新目标单据参数
     */
    @Override
    protected boolean isUpdateDestBillAccountType() {
        return true;
    }

    // 设置拆卸调整单协同入库单成本
    private void setDissAdjustCostPriceSourceDesign(LocalRow row) {
        String costpricesource = row.getCostpricesource();
        String bizEntityObject = row.getBizEntityObject();
        costpricesource = CostPriceSourceTypeEnum.getLastByCostPriceSource(costpricesource);
        if (ctx.enableCoverdesigoutcost()
            && (CostPriceSourceTypeEnum.DOCUMENT_SPECIFICATION.getValue().equals(costpricesource)
                || CostPriceSourceTypeEnum.CALCULATE_IN_SPECIFICATION.getValue().equals(costpricesource)
                || CostPriceSourceTypeEnum.EXP_BILL_SPECIFICATION.getValue().equals(costpricesource))
            && ("im_disassemblebill".equals(bizEntityObject) || "im_adjustbill".equals(bizEntityObject))) {
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
        }
    }
}
