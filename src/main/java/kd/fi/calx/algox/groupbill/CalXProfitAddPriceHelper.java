/*
 * Prices internal and cross-organisation settlement for grouped bills whose price source is "acp",
 * which the comments call the actual cost price. getSrcUnitActualCost derives one source unit cost
 * for a group, converting currency through exchangeAmt when source and target currencies differ.
 * calTgtCostInnerPrice then marks that price up by a percentage ratio plus a fixed amount for a
 * target row. It writes the result into the row's group cost only when hasInTgtBill is true, and
 * may also set its settlement price and amount. calSrcInnerPrice applies the same markup to a
 * source row using the row's own unit cost. All parameters come from LocalRow lists through
 * CostRecCalParamHelper.getParamValue, always passed the same fixed field-name list plus the
 * wanted name.
 */
package kd.fi.calx.algox.groupbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.calx.algox.CostSubElement;
import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.helper.CostRecCalParamHelper;

/**
 * Holds no state; every method is static and works only on the rows and records passed in.
 */
public class CalXProfitAddPriceHelper {

    /**
     * 目标单中是否存在取价来源为实际成本价的结算价
     * @param rowMap
     * @param destIdSet
     * @return
     */
    public static boolean isActPrice(Map<Long, LocalRow> rowMap, Set<Long> destIdSet) {
        // Stops at the first target row whose cross-organisation or internal parameters give
        // source "acp". Each id in destIdSet must have a row in rowMap.
        boolean isCrossProfit = false;
        for (Long destId : destIdSet) {
            LocalRow destRow = rowMap.get(destId);
            // 跨组织结算价
            List<Object> paramValuesList = destRow.getProfitPriceCalParamValues();
            String settlePriceSrc = (String) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramValuesList, "settlepricesrc");
            // 内部组织结算价
            List<Object> innerParamValuesList = destRow.getInnerOrgSetPriceCalParamValues();
            String innerSettlePriceSrc = (String) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", innerParamValuesList, "settlepricesrc");

            boolean isActPriceStr = isActPrice(settlePriceSrc);
            boolean isInnerActPriceStr = isActPrice(innerSettlePriceSrc);

            if (isActPriceStr || isInnerActPriceStr) {
                // 一个为true说明有实际单价了
                isCrossProfit = true;
                break;
            }
        }

        return isCrossProfit;
    }

    /**
     * 结算价取价来源是否为实际成本价
     * @param settlePriceSrc
     * @return
     */
    private static boolean isActPrice(String settlePriceSrc) {
        // Written as a constant-first comparison, so a null source gives false instead of
        // throwing.
        return "acp".equals(settlePriceSrc);
    }

    /**
     * 求解源单成本单价
     * @param rowMap
     * @param groupRecord
     * @return
     */
    public static BigDecimal getSrcUnitActualCost(Map<Long, LocalRow> rowMap, BillGroupRecord groupRecord, Collection<Map<Long, BillGroupRecord.ChildGroupInfo>> childGroups) {
        // Starts at zero, so a group with no source entries in childGroups returns 0.
        BigDecimal srcUnitActualCost = BigDecimal.ZERO;
        Set<Long> thisGroupSrcIds = groupRecord.getSrcEntryIds();
        Set<Long> thisGroupDestIds = groupRecord.getDestEntryIds();
        BigDecimal allSrcCostSum = BigDecimal.ZERO;
        BigDecimal allSrcQtySum = BigDecimal.ZERO;
        for (Map<Long, BillGroupRecord.ChildGroupInfo> childGroup : childGroups) {
            Collection<BillGroupRecord.ChildGroupInfo> values = childGroup.values();
            // 取源单找到源单币别并做一次折算
            long srcCurrencyId = 0L;
            long destCurrencyId = 0L;
            // Conversion is switched off unless both currencies were found and differ. A child
            // group with no target entry leaves destCurrencyId at 0 and its source values
            // unconverted.
            boolean sameCurrency = true;
            Integer destAmtPrecision = null;
            Long destExratetable = null;
            String convertMode = null;
            // First pass over the child group only collects currency settings. If several source
            // or target entries match, the last one visited wins, in HashMap order.
            for (BillGroupRecord.ChildGroupInfo childInfo : values) {
                Long childEntryId = childInfo.getEntryId();
                LocalRow row = rowMap.get(childEntryId);
                if (thisGroupSrcIds.contains(row.getEntryId())) {
                    srcCurrencyId = row.getLocalcurrencyid();
                }
                if (thisGroupDestIds.contains(row.getEntryId())) {
                    destCurrencyId = row.getLocalcurrencyid();
                    destAmtPrecision = row.getAmtprecision();
                    destExratetable = row.getExratetable();
                    convertMode = row.getConvertMode();
                }
            }
            if (srcCurrencyId != 0L && destCurrencyId != 0L) {
                if (srcCurrencyId != destCurrencyId) {
                    sameCurrency = false;
                }
            }

            for (BillGroupRecord.ChildGroupInfo childInfo : values) {
                Long childEntryId = childInfo.getEntryId();
                LocalRow row = rowMap.get(childEntryId);
                // Entries in childGroups that belong to neither set are looked up in rowMap but
                // ignored. rowMap must hold a row for every entry id in the child groups.
                if (thisGroupSrcIds.contains(row.getEntryId())) {
                    //单价直接取出来
                    srcUnitActualCost = row.getUnitActualCost();
                    //不同币别，需要折算
                    if (!sameCurrency) {
                        // Unit price is converted at scale 10, while the total cost below is
                        // converted at the target amount precision.
                        srcUnitActualCost = exchangeAmt(srcUnitActualCost, srcCurrencyId, destCurrencyId, 10, destExratetable, convertMode);
                    }
                    BigDecimal actualCost = row.getActualCost();
                    if (!sameCurrency) {
                        actualCost = exchangeAmt(actualCost, srcCurrencyId, destCurrencyId, destAmtPrecision, destExratetable, convertMode);
                    }
                    allSrcCostSum = allSrcCostSum.add(actualCost);
                    allSrcQtySum = allSrcQtySum.add(row.getBaseqty());
                }
            }
        }
        // Counts every source id of the record, not only those reached through childGroups.
        boolean srcQtySumNotZero = allSrcQtySum.compareTo(BigDecimal.ZERO) != 0;
        // 多个源单且数量不为0时，按总成本/总数量重算单价
        if (thisGroupSrcIds.size() > 1 && srcQtySumNotZero) {
            // Weighted average: sources with cost 100 and quantity 4 and cost 50 and quantity 1
            // give 150 / 5 = 30.0000000000. With a zero quantity sum, the last visited source's
            // unit cost stays as the result.
            srcUnitActualCost = allSrcCostSum.divide(allSrcQtySum, 10, RoundingMode.HALF_UP);
        }
        return srcUnitActualCost;
    }

    /**
     * 求解目标单内部结算价
     * @param groupRecord 归集记录
     * @param calByCostElement 是否按要素
     * @param omInSet 加工厂
     * @param srcUnitActualCost 源单单价
     * @param destRow 目标单业务行
     * @param hasInTgtBill 是否包含入库类目标单
     */
    public static void calTgtCostInnerPrice(CommonInfo commonInfo
            , BillGroupRecord groupRecord
            , boolean calByCostElement, Set<Object> omInSet, BigDecimal srcUnitActualCost
            , LocalRow destRow, boolean hasInTgtBill) {
        // Group cost is written only when some target is an in-type bill. The settlement price
        // step below runs either way and has its own checks.
        if (hasInTgtBill) {
            calTgtCostByInnerPriceOrProfitPrice(commonInfo, groupRecord, calByCostElement, omInSet, srcUnitActualCost
                    , destRow);
        }
        calTgtInnerPriceByProfitPrice(srcUnitActualCost, destRow);
    }

    private static void calTgtCostByInnerPriceOrProfitPrice(CommonInfo commonInfo
            , BillGroupRecord groupRecord, boolean calByCostElement, Set<Object> omInSet
            , BigDecimal srcUnitActualCost, LocalRow destRow) {
        if (destRow == null) {
            return;
        }
        // 优先内部结算价，内部结算价取不到时取跨组织结算价
        List<Object> paramValuesList = destRow.getInnerOrgSetPriceCalParamValues();
        List<Object> proPriceParamValuesList = destRow.getProfitPriceCalParamValues();
        // 内部结算价 判空
        boolean innerOrgSetPriceIsEmpty = paramValuesList == null || paramValuesList.size() < 1;
        boolean proPricePriceIsNotEmpty = proPriceParamValuesList != null && proPriceParamValuesList.size() > 0;
        if (innerOrgSetPriceIsEmpty && proPricePriceIsNotEmpty) {
            // 内部结算价取不到取跨组织结算价
            paramValuesList = proPriceParamValuesList;
        }

        if (paramValuesList == null || paramValuesList.size() < 1) {
            // 没有结算价参数
            return;
        }
        // 取价方案
        String settlePriceSrc = (String) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramValuesList, "settlepricesrc");
        boolean isActPriceStr = isActPrice(settlePriceSrc);
        if (!isActPriceStr) {
            // 不是实际价
            return;
        }
        // 调价比例
        BigDecimal addRatio = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                , paramValuesList, "ratio");
        // 调价基数
        BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                , paramValuesList, "fixedprice");
        //内部单位结算价
        BigDecimal innerSettlePrice = srcUnitActualCost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100),
                        10, RoundingMode.HALF_UP))).setScale(10, RoundingMode.HALF_UP)
                .add(addFixedPrice);
        //内部结算金额
        BigDecimal innerSettleAmt = destRow.getBaseqty().multiply(innerSettlePrice)
                .setScale(destRow.getAmtprecision(), RoundingMode.HALF_UP);
        // Membership of the row's business entity in omInSet decides whether the amount goes to
        // process cost or material cost.
        boolean omInBill = omInSet.contains(destRow.getBizEntityObject());
        if (calByCostElement) {
            // 如果需要按要素核算
            if (omInBill) {
                // 如果是加工厂
                Long defProcessEleId4MatWf = commonInfo.getDefProcessEleId4MatWf();
                // The whole amount is set on the default element. Every other cost field whose
                // element type is "005" is zeroed, so this group's cost of that type rests on one
                // element. Fields of other types keep their values.
                destRow.setGroupCost(defProcessEleId4MatWf, innerSettleAmt);
                for (Long tmpSubEleId : groupRecord.getCostFields()) {
                    // Each id in the record's cost fields must be in commonInfo's element map as a
                    // CostSubElement; the cast and getType call rely on it.
                    boolean isProcessEle = "005".equals(((CostSubElement) commonInfo.getElementMap().get(tmpSubEleId)).getType());
                    if (!tmpSubEleId.equals(defProcessEleId4MatWf) && isProcessEle) {
                        destRow.setGroupCost(tmpSubEleId, BigDecimal.ZERO);
                    }
                }
            } else {
                Long defMatEleId4MatWf = commonInfo.getDefMatEleId4MatWf();
                // Same as the branch above, with the default material element and type code "001".
                destRow.setGroupCost(defMatEleId4MatWf, innerSettleAmt);
                for (Long tmpSubEleId : groupRecord.getCostFields()) {
                    boolean isMatEle = "001".equals(((CostSubElement) commonInfo.getElementMap().get(tmpSubEleId)).getType());
                    if (!tmpSubEleId.equals(defMatEleId4MatWf) && isMatEle) {
                        destRow.setGroupCost(tmpSubEleId, BigDecimal.ZERO);
                    }
                }
            }
        } else {
            // 如果不需要按要素核算
            if (omInBill) {
                // 如果是加工厂
                destRow.setGroupCost("processcost", innerSettleAmt);
            } else {
                destRow.setGroupCost("materialcost", innerSettleAmt);
            }
        }
    }

    private static void calTgtInnerPriceByProfitPrice(BigDecimal srcUnitActualCost
            , LocalRow destRow) {
        if (destRow == null) {
            return;
        }
        // 跨组织结算价
        List<Object> paramValuesList = destRow.getProfitPriceCalParamValues();
        if (paramValuesList == null || paramValuesList.size() < 1) {
            // 没有跨组织结算价参数
            return;
        }
        // 取价方案
        String settlePriceSrc = (String) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype", paramValuesList, "settlepricesrc");
        boolean isActPriceStr = isActPrice(settlePriceSrc);
        if (!isActPriceStr) {
            // 不是实际价
            return;
        }
        // 调价比例
        BigDecimal addRatio = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                , paramValuesList, "ratio");
        // 调价基数
        BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                , paramValuesList, "fixedprice");
        //内部单位结算价
        BigDecimal innerSettlePrice = srcUnitActualCost.multiply(BigDecimal.ONE.add(addRatio.divide(BigDecimal.valueOf(100),
                10, RoundingMode.HALF_UP))).setScale(10, RoundingMode.HALF_UP)
                .add(addFixedPrice);
        //内部结算金额
        BigDecimal innerSettleAmt = destRow.getBaseqty().multiply(innerSettlePrice)
                .setScale(destRow.getAmtprecision(), RoundingMode.HALF_UP);

        // The Boolean is checked for null before unboxing, so a missing value skips the write
        // rather than failing.
        Boolean isintersettle = (Boolean) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                , paramValuesList, "isintersettle");
        // 已启用利润 && 是内部结算 && 失败原因为空
        if (destRow.getEnableProfit()
                && isintersettle != null
                && isintersettle) {
            Long failentryid = (Long) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                    , paramValuesList, "failentryid");
            // A null failure entry id or 0 means no failure is recorded; any other value leaves
            // the row's settlement price and amount unchanged.
            if (null == failentryid || failentryid == 0L) {
                destRow.setInterSettlePrice(innerSettlePrice);
                destRow.setLocalSettleAmount(innerSettleAmt);
            }
        }
    }

    /**
     * 计算源单内部结算价
     * @param row
     */
    public static void calSrcInnerPrice(LocalRow row) {
        // Target rows are ignored here; their prices come from calTgtCostInnerPrice.
        if (!row.isSrcBill()) {
            // 不是源单
            return;
        }
        List<Object> paramValuesList = row.getProfitPriceCalParamValues();
        // Unlike the target methods, this does not check for null, so the row must return a
        // non-null list.
        if (paramValuesList.isEmpty()) {
            return;
        }
        String settlePriceSrc = (String) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                , paramValuesList, "settlepricesrc");
        boolean isActPriceStr = isActPrice(settlePriceSrc);
        // 调价比例
        BigDecimal addRatio = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                , paramValuesList, "ratio");
        // 调价基数
        BigDecimal addFixedPrice = (BigDecimal) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                , paramValuesList, "fixedprice");
        // Ratio and fixed price are read even for other price sources, but they are only used when
        // the source is "acp".
        if (isActPriceStr) {
            // Uses the row's own unit actual cost, not the group average from
            // getSrcUnitActualCost, with the same formula: cost 20, ratio 5, fixed 1 gives 22.
            BigDecimal innerSettlePrice = row.getUnitActualCost().multiply(BigDecimal.ONE.add(addRatio.divide(
                            BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP))).setScale(10, RoundingMode.HALF_UP)
                    .add(addFixedPrice);
            BigDecimal innerSettleAmt = row.getBaseqty().multiply(innerSettlePrice)
                    .setScale(row.getAmtprecision(), RoundingMode.HALF_UP);

            Boolean isintersettle = (Boolean) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                    , paramValuesList, "isintersettle");
            // 已启用利润 && 内部结算
            if (row.getEnableProfit() && isintersettle != null && isintersettle) {
                Long failentryid = (Long) CostRecCalParamHelper.getParamValue("isvirtual,intercompany,pricetype,settlepricesrc,ratio,fixedprice,currency,unit,addPrice,addtaxandprice,costpricesource,ismaterialcost,isintersettle,failheadid,failentryid,failtype"
                        , paramValuesList, "failentryid");
                if (null == failentryid || failentryid == 0L) {
                    row.setInterSettlePrice(innerSettlePrice);
                    row.setLocalSettleAmount(innerSettleAmt);
                }
            }
        }
    }

    /**
     * 求解启用按跨组织利润组织
     * @param calOrgIdSet
     * @return
     */
    public static Map<Long, Boolean> getOrgEnableProMap(Set<Long> calOrgIdSet) {
        // Calls the fi/cal ProfitCenterService in one batch, passing the org ids as a List. The
        // returned map is cast without checking its types.
        Map<Long, Boolean> orgEnableProMap = (Map<Long, Boolean>) DispatchServiceHelper.invokeBizService(
                "fi", "cal", "ProfitCenterService", "batchEnableProfitCenter"
                , new Object[]{new ArrayList<>(calOrgIdSet)});
        return orgEnableProMap;
    }

    /**
     * 判断是否有入库类目标单
     * @param destIdSet
     * @param rowMap
     * @return
     */
    public static boolean getHasInTgtBill(Set<Long> destIdSet, Map<Long, LocalRow> rowMap) {
        boolean hasInTgtBill = false;
        for (Long destId : destIdSet) {
            // 目标单
            LocalRow tgtRow = rowMap.get(destId);
            String queueType = tgtRow.getQueuetype();
            BigDecimal signNum = tgtRow.getSignnum();
            // A null sign counts as zero, so it never matches the +1 or -1 cases below.
            signNum = signNum == null ? BigDecimal.ZERO : signNum;

            // A target counts as in-type when queue type "0" carries sign 1, or queue type "1"
            // carries sign -1. For example, "1" with -1 gives true, while "1" with 1 does not.
            boolean isInBillInQue = ("0".equals(queueType) && signNum.compareTo(BigDecimal.ONE) == 0);
            boolean isInBillOutQue = ("1".equals(queueType) && signNum.compareTo(BigDecimal.ONE.negate()) == 0);
            // The loop does not break after a match, but later rows cannot turn the result back to
            // false.
            if (!(isInBillInQue || isInBillOutQue)) {
                continue;
            } else {
                hasInTgtBill = true;
            }
        }
        return hasInTgtBill;
    }

    /**
     * 汇兑结算币金额
     * @param srcTotalCost
     * @param srcCurrencyId
     * @param destCurrencyId
     * @param destAmtPrecision
     * @param destExratetable
     * @param convertMode
     * @return
     */
    private static BigDecimal exchangeAmt(BigDecimal srcTotalCost, Long srcCurrencyId, Long destCurrencyId, Integer destAmtPrecision, Long destExratetable, String convertMode) {
        // Looks up the rate for the current date, not a date taken from the bills.
        BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(destExratetable, srcCurrencyId, destCurrencyId,
                convertMode, new Date());
        // convertMode为"1"时乘以汇率，否则除以汇率
        if (exchangeRate == null) {
            DynamicObject exchangeRateObj = BusinessDataServiceHelper
                    .loadSingleFromCache(destExratetable, "bd_exratetable", "id,number,name");
            Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper
                    .loadFromCache(new Object[]{srcCurrencyId, destCurrencyId}, "bd_currency");
            // A missing rate builds a localized message naming the rate table and both currencies,
            // worded as direct for mode "1" and indirect otherwise, then throws. No amount is
            // returned.
            StringBuilder errorInfo = new StringBuilder();
            if (convertMode.equals("1")) {
                errorInfo.append(String.format(
                        ResManager.loadKDString("汇率表“%1$s”中不存在由“%2$s”至“%3$s”的直接汇率。", "GroupBillHolder_7", "fi-calx-algox", new Object[0]),
                        new Object[]{exchangeRateObj.getString("name"),
                                currencyMap.get(srcCurrencyId).getString("name"),
                                currencyMap.get(destCurrencyId).getString("name")}));
            } else {
                errorInfo.append(String.format(
                        ResManager.loadKDString("汇率表“%1$s”中不存在由“%2$s”至“%3$s”的间接汇率。", "GroupBillHolder_8", "fi-calx-algox", new Object[0]),
                        new Object[]{exchangeRateObj.getString("name"),
                                currencyMap.get(srcCurrencyId).getString("name"),
                                currencyMap.get(destCurrencyId).getString("name")}));
            }
            throw new KDBizException(errorInfo.toString());
        } else if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            // A zero rate is rejected before any division, so mode other than "1" never divides by
            // zero.
            throw new KDBizException(ResManager.loadKDString("汇率为0，请重新设置。", "GroupBillHolder_9", "fi-calx-algox", new Object[0]));
        } else if ("1".equals(convertMode)) {
            // Rounding mode 4 is BigDecimal's legacy ROUND_HALF_UP constant. For example, 100 at
            // rate 7 with precision 2 gives 700.00.
            srcTotalCost = srcTotalCost.multiply(exchangeRate).setScale(destAmtPrecision.intValue(), 4);
        } else {
            // In this mode 100 at rate 7 with precision 2 gives 14.29. getSrcUnitActualCost passes
            // precision 10 here for unit prices.
            srcTotalCost = srcTotalCost.divide(exchangeRate, destAmtPrecision.intValue(), 4);
        }
        return srcTotalCost;
    }

}
