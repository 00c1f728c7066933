/*
 * Reduces one bucket of rows: each row goes by its cost sub-element id into a
 * DealMatrixBySubElement, while per-domain bill and entry ids and a zero-price flag are gathered
 * on the side. A fixed-price type per domain is then worked out from summed fixed in and out
 * prices and given to every sub-element matrix before dealMatrix runs. After that, prices that
 * stray too far from the fixed outbound price are swapped for fixed prices. Per-domain totals go
 * to MatrixDesignCostHelper.getPrice, and one row is emitted for each domain and sub-element pair
 * that has a result.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.CostPriceResultInfo;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.RptErrorTypeEnum;
import kd.fi.calx.algox.matrix.helper.MatrixDesignCostHelper;

/**
 * @description: 处理矩阵，一个分桶里的数据按成本要素放入矩阵，处理固定正进负出，
 *               再计算平均单价，一个返回行对应一个核算维度的一个成本要素的处理结果
 */
public class DealMatrixFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 5913488249026787445L;

    private static final Log logger = LogFactory.getLog(DealMatrixFunction.class);

    /**
     * Shared by every DealMatrixBySubElement and by getPrice; it also supplies the param cache
     * read for the fluctuation threshold.
     */
    private final CommonInfo commonInfo;

    /**
     * Layout of the incoming rows; every input field is looked up by name through it.
     */
    private RowMeta rowMeta;

    /**
     * Built once in the constructor; collectData writes into result arrays by index from this
     * meta, so those arrays must follow its field order.
     */
    private RowMeta resultMeta;

    public DealMatrixFunction(RowMeta rowMeta, CommonInfo commonInfo) {
        this.rowMeta = rowMeta;
        // createResultRowMeta reads no instance state, so it is fine to call it before commonInfo
        // is assigned.
        this.resultMeta = createResultRowMeta();
        this.commonInfo = commonInfo;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultMeta;
    }

    /**
     * Runs in a fixed order: group rows into matrices, decide fixed-price types, run dealMatrix,
     * correct outlying prices, sum per-domain totals, price them, then emit rows. Each step reads
     * state left by the one before.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        Iterator<RowX> it = rows.iterator();

        // 按成本要素将发生数量，发生金额，累计数量，累计期末数量放入成本要素Map
        Map<Long, DealMatrixBySubElement> subEleIdMatrixMap = new HashMap<Long, DealMatrixBySubElement>(16);

        Map<String, Long> domainIdMaxRowBillIdMap = new HashMap<>(16);
        Map<String, Long> domainIdMaxRowEntryIdMap = new HashMap<>(16);
        Map<String, Integer> domainIdNeedZeroPriceFlagMap = new HashMap<>(16);
        // Every domain seen in the bucket is kept here, including domains whose rows carry no
        // positive maxrowbillid; collectData iterates this set.
        Set<String> allDomainIds = new HashSet<String>(16);

        while (it.hasNext()) {
            RowX row = it.next();
            String domainId = row.getString(rowMeta.getFieldIndex("domainid"));
            allDomainIds.add(domainId);

            Long maxRowBillId = row.getLong(rowMeta.getFieldIndex("maxrowbillid"));
            Long maxRowEntryId = row.getLong(rowMeta.getFieldIndex("maxrowentryid"));
            Integer needZeroPriceInt = row.getInteger(rowMeta.getFieldIndex("needzeroprice"));

            // Only rows with a positive bill id record domain metadata. A later such row for the
            // same domain overwrites the bill and entry ids.
            if (maxRowBillId != null && maxRowBillId > 0) {
                domainIdMaxRowBillIdMap.put(domainId, maxRowBillId);
                domainIdMaxRowEntryIdMap.put(domainId, maxRowEntryId);
                // A positive flag always replaces the stored one, while a non-positive flag is
                // stored only when the domain has none yet. So flags 0 then 1 give 1, and 1 then 0
                // keep 1.
                if (needZeroPriceInt.intValue() > 0 || needZeroPriceInt.intValue() == 1
                        || !domainIdNeedZeroPriceFlagMap.containsKey(domainId)) {
                    domainIdNeedZeroPriceFlagMap.put(domainId, needZeroPriceInt);
                }


            }


            Long subEleId = row.getLong(rowMeta.getFieldIndex("subelementid"));
            // One matrix per sub-element id; every row, with or without a bill id, is fed into the
            // matrix for its sub-element.
            DealMatrixBySubElement dealMatrixBySubElement =
                    subEleIdMatrixMap.computeIfAbsent(subEleId, k -> new DealMatrixBySubElement(commonInfo));
            dealMatrixBySubElement.addDomainInfoByRow(row, rowMeta);
        }

        // An empty bucket emits no rows.
        if (subEleIdMatrixMap.isEmpty()) {
            return;
        }

        // 先把正进、负出的domainId遍历出来，这样成本要素矩阵可以正常处理正出负进模式
        Map<String, MatrixTypeEnum> domainIdFixedPriceTypeMap = getFixedPriceTypeMap(subEleIdMatrixMap);

        Map<String, BigDecimal> domainIdTotalPriceMap = new HashMap<>(16);

        // 按核算维度汇总累计数量和累计期末金额
        Map<String, BigDecimal> domainIdBeginQtyMap = new HashMap<>(16);
        Map<String, BigDecimal> domainIdBeginCostMap = new HashMap<>(16);

        //开始处理正出负进、正进负出
        for (Map.Entry<Long, DealMatrixBySubElement> entry : subEleIdMatrixMap.entrySet()) {
            DealMatrixBySubElement dealMatrixBySubElement = entry.getValue();

            // The type map must be set before dealMatrix, because the matrix uses it to handle the
            // fixed positive-in and negative-out cases.
            dealMatrixBySubElement.setDomainIdFixedPriceTypeMap(domainIdFixedPriceTypeMap);
            dealMatrixBySubElement.dealMatrix();
        }

        // 处理正进负出不合理金额
        changeNoSuitPrice2FixedPrice(subEleIdMatrixMap);

        // 计算各成本要素的总平均价
        for (Map.Entry<Long, DealMatrixBySubElement> entry : subEleIdMatrixMap.entrySet()) {
            DealMatrixBySubElement dealMatrixBySubElement = entry.getValue();

            Map<String, Object[]> domainIdResultMap = dealMatrixBySubElement.getResult();

            for (Map.Entry<String, Object[]> domainIdResultEnt : domainIdResultMap.entrySet()) {
                String domainId = domainIdResultEnt.getKey();

                // Adds each sub-element's result price into the domain total. For example, prices
                // 3.5 and 1.2 give 4.7. This runs after changeNoSuitPrice2FixedPrice, so replaced
                // prices are the ones summed.
                BigDecimal resultPrice = dealMatrixBySubElement.getResultPrice(domainId);
                BigDecimal totalPrice = domainIdTotalPriceMap.get(domainId);

                totalPrice = totalPrice == null ? BigDecimal.ZERO : totalPrice;
                totalPrice = totalPrice.add(resultPrice);

                domainIdTotalPriceMap.put(domainId, totalPrice);
            }

            // 求累计成本
            Map<Object, BigDecimal> beginQtysMap = dealMatrixBySubElement.getBeginQtys();

            for (Map.Entry<Object, BigDecimal> beginQtyEntry : beginQtysMap.entrySet()) {
                Object domainIdObj = beginQtyEntry.getKey();
                BigDecimal subQty = beginQtyEntry.getValue();

                // Begin quantity is put, not added: the last sub-element visited sets the domain's
                // value. Begin cost, by contrast, is summed through addSub2Total.
                domainIdBeginQtyMap.put((String)domainIdObj, subQty);
            }

            Map<Object, BigDecimal> beginCostsMap = dealMatrixBySubElement.getBeginCosts();
            addSub2Total(domainIdBeginCostMap, beginCostsMap);
        }

        // 按核算维度计算单价
        Map<String, CostPriceResultInfo> domainIdPriceResultMap = new MatrixDesignCostHelper().getPrice(
                domainIdMaxRowBillIdMap, domainIdMaxRowEntryIdMap, domainIdTotalPriceMap, commonInfo, domainIdNeedZeroPriceFlagMap,
                domainIdBeginQtyMap, domainIdBeginCostMap);

        // 生成主流程返回
        collectData(collector, subEleIdMatrixMap, allDomainIds, domainIdPriceResultMap, domainIdTotalPriceMap);
    }

    // 根据domainId收集该domainId各成本要素的处理结果
    private void collectData(Collector collector, Map<Long, DealMatrixBySubElement> subEleIdMatrixMap,
                             Set<String> allDomainIds, Map<String, CostPriceResultInfo> domainIdPriceResultMap,
                             Map<String, BigDecimal> domainIdTotalPriceMap) {
        // Rows are produced per domain and then per sub-element. A pair with no result array is
        // skipped, so a domain yields at most one row per sub-element.
        for (String domainId : allDomainIds) {
            for (Map.Entry<Long, DealMatrixBySubElement> entry : subEleIdMatrixMap.entrySet()) {
                Long subEleId = entry.getKey();
                DealMatrixBySubElement matrixBySubElement = entry.getValue();

                Object[] resultByDomainId = matrixBySubElement.getResultByDomainId(domainId);

                if (resultByDomainId == null) {
                    continue;
                }

                CostPriceResultInfo priceInfo = domainIdPriceResultMap.get(domainId);
                // With no price info the row keeps its existing priceinfostr. With price info, it
                // is serialized into the row whether or not it succeeded, but only a successful
                // one overrides the sub-element price.
                if (priceInfo != null) {
                    if (priceInfo.isSuccess()) {
                        BigDecimal unitCost = priceInfo.getCostSubElementUnitcostMap().get(subEleId);
                        // A sub-element missing from the unit cost map is priced at zero.
                        if (unitCost == null) {
                            unitCost = BigDecimal.ZERO;
                        }

                        matrixBySubElement.setResultPrice(domainId, unitCost);
                    }

                    String priceInfoStr = SerializationUtils.toJsonString(priceInfo);
                    resultByDomainId[resultMeta.getFieldIndex("priceinfostr")] = priceInfoStr;
                }

                // The total comes from the sums made in reduce, before the unit costs above were
                // set, so the override does not change this classification.
                BigDecimal totalPrice = domainIdTotalPriceMap.get(domainId);
                totalPrice = totalPrice == null ? BigDecimal.ZERO : totalPrice;

                // The type depends only on the domain total, so every sub-element row of one
                // domain gets the same value. A total of 0 maps to AVG_ZERO_PRICE, -2 to
                // AVG_NEG_PRICE and 4.7 to AVG_POS_PRICE.
                String rptErrorType = "";
                if (totalPrice.compareTo(BigDecimal.ZERO) == 0) {
                    rptErrorType = RptErrorTypeEnum.AVG_ZERO_PRICE.getValue();
                } else if (totalPrice.compareTo(BigDecimal.ZERO) < 0) {
                    rptErrorType = RptErrorTypeEnum.AVG_NEG_PRICE.getValue();
                } else if (totalPrice.compareTo(BigDecimal.ZERO) > 0) {
                    rptErrorType = RptErrorTypeEnum.AVG_POS_PRICE.getValue();
                }

                resultByDomainId[resultMeta.getFieldIndex("rpterrortype")] = rptErrorType;

                // The result array is emitted as is, so values set on it above go out with the
                // row.
                RowX rowX = new RowX(resultByDomainId);
                collector.collect(rowX);
            }
        }
    }

    /**
     * Six fields; their order fixes the indexes that collectData uses for priceinfostr and
     * rpterrortype.
     */
    private RowMeta createResultRowMeta() {
        return new RowMeta(new Field[] {new Field("domainid", DataType.StringType),
                new Field("subelementid", DataType.LongType), // 按成本要素处理，在此展开
                new Field("calprice", DataType.BigDecimalType),
                new Field("dysortlistid", DataType.StringType),
                new Field("priceinfostr", DataType.StringType),
                new Field("rpterrortype", DataType.StringType)});

    }

    /**
     * Adds each sub-element value into the running per-domain total. Null sub-values count as
     * zero, and keys are cast to String when stored.
     */
    private void addSub2Total(Map<String, BigDecimal> domainIdTotalValueMap, Map<Object, BigDecimal> domainIdSubValueMap) {
        for (Map.Entry<Object, BigDecimal> domainIdSubValueEntry : domainIdSubValueMap.entrySet()) {
            Object domainId = domainIdSubValueEntry.getKey();
            BigDecimal subValue = domainIdSubValueEntry.getValue();
            subValue = subValue == null ? BigDecimal.ZERO : subValue;

            BigDecimal totalValue = domainIdTotalValueMap.get(domainId);
            totalValue = totalValue == null ? BigDecimal.ZERO : totalValue;
            totalValue = totalValue.add(subValue);

            domainIdTotalValueMap.put((String)domainId, totalValue);
        }
    }

    /**
     * Returns zero when the key is absent or maps to null.
     */
    private BigDecimal getBigDecimal(Map<Object, BigDecimal> map, Object key) {
        BigDecimal value = map.get(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    // 处理正进负出不合理金额
    private void changeNoSuitPrice2FixedPrice(Map<Long, DealMatrixBySubElement> subEleIdMatrixMap) {
        // 先校验
        Map<String, BigDecimal> domainTotalPriceOriMap = new HashMap<>(16);
        // The first pass builds, per domain, the sum of current result prices and the sum of each
        // sub-element's fixed outbound unit price.
        Map<String, BigDecimal> domainTotalFixedOutPriceMap = new HashMap<>(16);

        for (Map.Entry<Long, DealMatrixBySubElement> entry : subEleIdMatrixMap.entrySet()) {
            DealMatrixBySubElement dealMatrixBySubElement = entry.getValue();

            Map<String, Object[]> domainIdResultMap = dealMatrixBySubElement.getResult();

            for (Map.Entry<String, Object[]> domainIdResultEnt : domainIdResultMap.entrySet()) {
                String domainId = domainIdResultEnt.getKey();

                BigDecimal resultPrice = dealMatrixBySubElement.getResultPrice(domainId);
                BigDecimal totalPrice = domainTotalPriceOriMap.get(domainId);

                totalPrice = totalPrice == null ? BigDecimal.ZERO : totalPrice;
                totalPrice = totalPrice.add(resultPrice);

                domainTotalPriceOriMap.put(domainId, totalPrice);

                // 计算固定出库单价
                Map<Object, BigDecimal> domainIdFixedOutCostMap = dealMatrixBySubElement.getFixedOutCosts();
                Map<Object, BigDecimal> domainIdFixedOutQtyMap = dealMatrixBySubElement.getFixedOutQtys();

                // The fixed outbound price is cost divided by quantity, to 10 places with HALF_UP.
                // For example, 100 / 3 gives 33.3333333333. A zero quantity leaves it at zero.
                BigDecimal fixedOutCost = domainIdFixedOutCostMap.get(domainId);
                BigDecimal fixedOutQty = domainIdFixedOutQtyMap.get(domainId);
                BigDecimal fixedOutPrice = BigDecimal.ZERO;
                if (fixedOutQty.compareTo(BigDecimal.ZERO) != 0) {
                    fixedOutPrice = fixedOutCost.divide(fixedOutQty, 10, RoundingMode.HALF_UP);
                }

                BigDecimal totalFixedPrice = domainTotalFixedOutPriceMap.get(domainId);
                totalFixedPrice = totalFixedPrice == null ? BigDecimal.ZERO : totalFixedPrice;
                totalFixedPrice = totalFixedPrice.add(fixedOutPrice);

                domainTotalFixedOutPriceMap.put(domainId, totalFixedPrice);
            }
        }

        Set<String> noSuitDomainIds = new HashSet<>(16);
        // The threshold is a fraction compared directly against fluctRate.
        BigDecimal matrixPriceFluctRate =
                (BigDecimal)commonInfo.getParamCache().getParamValue("matrix_price_fluct_rate");

        for (Map.Entry<String, BigDecimal> entry : domainTotalPriceOriMap.entrySet()) {
            String domainId = entry.getKey();
            BigDecimal totalPriceOri = entry.getValue();

            BigDecimal fixedOutPrice = domainTotalFixedOutPriceMap.get(domainId);
            // Domains whose summed fixed outbound price is absent or zero are never flagged.
            if (fixedOutPrice == null || fixedOutPrice.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            // 同正负，需要校验，否则可以不处理
            if (fixedOutPrice.signum() * totalPriceOri.signum() >= 0) {
                // fluctRate is |(fixed - total) / fixed|. With fixed 10 and total 7 it is 0.3,
                // which is flagged when the threshold is 0.3 or less because the comparison is
                // inclusive.
                BigDecimal fluctRate =
                        fixedOutPrice.subtract(totalPriceOri).divide(fixedOutPrice, 10, RoundingMode.HALF_UP).abs();

                if (fluctRate.compareTo(matrixPriceFluctRate) >= 0) {
                    noSuitDomainIds.add(domainId);
                }
            }
        }

        for (Map.Entry<Long, DealMatrixBySubElement> entry : subEleIdMatrixMap.entrySet()) {
            DealMatrixBySubElement dealMatrixBySubElement = entry.getValue();

            Map<String, Object[]> result = dealMatrixBySubElement.getResult();

            Map<Object, BigDecimal> fixedInPriceS = dealMatrixBySubElement.getFixedInPriceS();
            Map<Object, BigDecimal> fixedOutPriceS = dealMatrixBySubElement.getFixedOutPriceS();

            for (Map.Entry<String, Object[]> resultEntry : result.entrySet()) {
                String domainId = resultEntry.getKey();

                // Only flagged domains change; all sub-elements of a flagged domain are rewritten.
                if (!noSuitDomainIds.contains(domainId)) {
                    continue;
                }

                // 波动超限时改用固定单价
                BigDecimal outPrice = BigDecimal.ZERO;
                // The type decides which fixed price replaces the result. A flagged domain with no
                // type in the map gets a price of zero.
                MatrixTypeEnum priceMatrixType = dealMatrixBySubElement.getDomainIdFixedPriceTypeMap().get(domainId);
                if (MatrixTypeEnum.FIXEDIN == priceMatrixType) {
                    outPrice = getBigDecimal(fixedInPriceS, domainId);
                } else if (MatrixTypeEnum.FIXEDOUT == priceMatrixType) {
                    outPrice = getBigDecimal(fixedOutPriceS, domainId);
                }

                dealMatrixBySubElement.setResultPrice(domainId, outPrice);
            }
        }

        // Logs the flagged domain ids for tracing.
        logger.info("DealMatrixFunction-changeNoSuitPrice2FixedPrice==>{}", noSuitDomainIds);
    }

    // 按核算维度汇总各成本要素的固定单价，只考虑汇总后的情况来确定固定单价类型
    private Map<String, MatrixTypeEnum> getFixedPriceTypeMap(Map<Long, DealMatrixBySubElement> subEleIdMatrixMap) {
        // The type is decided on totals summed across sub-elements, not per sub-element, so one
        // domain gets one type for all its matrices.
        Map<String, MatrixTypeEnum> domainIdFixedPriceTypeMap = new HashMap<>(16);
        Map<String, BigDecimal> domainIdTotalFixedInPriceMap = new HashMap<>(16);
        Map<String, BigDecimal> domainIdTotalFixedOutPriceMap = new HashMap<>(16);

        for (DealMatrixBySubElement subMatrix : subEleIdMatrixMap.values()) {
            // fixedInPriceS fixedOutPriceS 以domainId为key
            Map<Object, BigDecimal> fixedInPriceS = subMatrix.getFixedInPriceS();
            for (Map.Entry<Object, BigDecimal> entry : fixedInPriceS.entrySet()) {
                // Keys are cast to String; the fixed price maps are keyed by domain id.
                String domainId = (String)entry.getKey();
                BigDecimal curSubPrice = entry.getValue();

                BigDecimal totalPrice = domainIdTotalFixedInPriceMap.get(domainId);
                totalPrice = totalPrice == null ? BigDecimal.ZERO : totalPrice;

                totalPrice = totalPrice.add(curSubPrice);
                domainIdTotalFixedInPriceMap.put(domainId, totalPrice);
            }

            Map<Object, BigDecimal> fixedOutPriceS = subMatrix.getFixedOutPriceS();
            for (Map.Entry<Object, BigDecimal> entry : fixedOutPriceS.entrySet()) {
                String domainId = (String)entry.getKey();
                BigDecimal curSubPrice = entry.getValue();

                BigDecimal totalPrice = domainIdTotalFixedOutPriceMap.get(domainId);
                totalPrice = totalPrice == null ? BigDecimal.ZERO : totalPrice;

                totalPrice = totalPrice.add(curSubPrice);
                domainIdTotalFixedOutPriceMap.put(domainId, totalPrice);
            }
        }

        // 找到固定正进负出
        for (Map.Entry<String, BigDecimal> entry : domainIdTotalFixedInPriceMap.entrySet()) {
            String domainId = entry.getKey();
            BigDecimal totalFixedInPrice = entry.getValue();

            totalFixedInPrice = totalFixedInPrice == null ? BigDecimal.ZERO : totalFixedInPrice;

            BigDecimal totalFixedOutPrice = domainIdTotalFixedOutPriceMap.get(domainId);
            totalFixedOutPrice = totalFixedOutPrice == null ? BigDecimal.ZERO : totalFixedOutPrice;

            // FIXEDIN wins whenever the fixed-in total is positive. FIXEDOUT applies only when
            // fixed-in is zero or negative and fixed-out is positive. Otherwise the domain gets no
            // entry.
            if (totalFixedInPrice.compareTo(BigDecimal.ZERO) > 0) {
                domainIdFixedPriceTypeMap.put(domainId, MatrixTypeEnum.FIXEDIN);
            } else if (totalFixedOutPrice.compareTo(BigDecimal.ZERO) > 0) {
                domainIdFixedPriceTypeMap.put(domainId, MatrixTypeEnum.FIXEDOUT);
            }
        }

        // Domains absent from the returned map have no fixed-price type, which later leads to a
        // zero replacement price if they are flagged.
        return domainIdFixedPriceTypeMap;
    }
}
