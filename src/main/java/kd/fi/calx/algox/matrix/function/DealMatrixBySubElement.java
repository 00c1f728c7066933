/*
 * Builds and solves, for one sub-element, a linear system with one unknown unit price per cost
 * domain. addDomainInfoByRow is called once per input row first: it fills quantity and cost maps
 * keyed by domain, and by transfer pair as "source_destination", and keeps the domain order in
 * domainIds. dealMatrix then rewrites domains that have no real outflow or no inflow, according to
 * configured flags. It builds an n×n coefficient matrix and a constant vector from the maps, drops
 * excluded rows and columns, solves, and stores one result row per domain. The result accessors
 * read that stored map and fall back to defaults for unknown domains.
 */
package kd.fi.calx.algox.matrix.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.LinearEquationsDataFactory;
import kd.fi.calx.algox.function.CommonInfo;
import kd.fi.calx.algox.matrix.MatrixTypeEnum;
import kd.fi.calx.algox.matrix.log.MatrixLogUtils;
import kd.fi.calx.algox.matrix.obj.MatrixInfo;

/**
 * Instances hold mutable state for a single calculation: dealMatrix rewrites the input maps in
 * place, so calling it twice would build the second system from already adjusted values.
 */
public class DealMatrixBySubElement {
    private static final Log logger = LogFactory.getLog(DealMatrixBySubElement.class);
    /**
     * Taken from the last row read, or set by setSubElementId; it is copied into every result row.
     */
    private Long subElementId;
    private CommonInfo commonInfo;
    // 期初成本金额
    private Map<Object, BigDecimal> beginCosts = new HashMap<>(16);
    /**
     * Per-domain outflow price, actualcost_out / baseqty_out; it is filled and exposed through its
     * getter but is not used to build the matrix.
     */
    private Map<Object, BigDecimal> domainIdOutPriceMap = new HashMap<>(16);
    // 入库调整金额
    private Map<Object, BigDecimal> fixedInCosts = new HashMap<>(16);
    // 由srcdomainid+‘_’+domainid表示key
    // 调入数量
    private Map<Object, BigDecimal> transInQtys = new HashMap<>(16);
    // 调出数量
    private Map<Object, BigDecimal> transOutQtys = new HashMap<>(16);
    // 本期出库调整金额
    private Map<Object, BigDecimal> fixedOutCosts = new HashMap<>(16);
    // 期初数量
    private Map<Object, BigDecimal> beginQtys = new HashMap<>(16);
    // 入库数量
    private Map<Object, BigDecimal> inQtys = new HashMap<>(16);
    // 出库数量
    private Map<Object, BigDecimal> outQtys = new HashMap<>(16);
    // 出库调整数量
    private Map<Object, BigDecimal> fixedOutQtys = new HashMap<>(16);
    // 入库调整数量
    private Map<Object, BigDecimal> fixedInQtys = new HashMap<>(16);
    // 入库调整单价
    private Map<Object, BigDecimal> fixedInPriceS = new HashMap<>(16);
    // 出库调整单价
    private Map<Object, BigDecimal> fixedOutPriceS = new HashMap<>(16);
    /**
     * For each destination domain, the set of "src_dest" transfer keys seen for it; it is only
     * collected here and exposed through its getter.
     */
    private Map<String, Set<String>> destDomainIdTransKeyMap = new HashMap<>(16);
    /**
     * Insertion order fixes each domain's row and column index in the matrix and the order in
     * which the solution is mapped back.
     */
    private List<String> domainIds = new ArrayList<>(16);
    // key-实际出库账簿id(调拨出库),value-调拨数量
    private Map<Object, BigDecimal> destDomainTransOutQtyMap = new HashMap<>(16);
    /**
     * When true, domains with no real outflow stay in the system with their outflow quantity
     * forced to 1; when false, their rows and columns are removed.
     */
    private Boolean matrixChangeOne;
    /**
     * When true, domains with neither opening nor inbound quantity are priced from their
     * adjustment price, or dropped if they have none.
     */
    private Boolean matrixUseOutPrice;
    // 排序号
    private String sortId = "";
    /**
     * Result rows by domain id: {domainId, subElementId, price, sortId, "", ""}.
     */
    private final Map<String, Object[]> domainIdResultMap = new HashMap<>(16);
    /**
     * Must be set before dealMatrix if dealNoBeginNoIn is to find adjustment price types. With the
     * default empty map, every domain with no opening and no inbound quantity is dropped.
     */
    private Map<String, MatrixTypeEnum> domainIdFixedPriceTypeMap = new HashMap<>(16);

    public DealMatrixBySubElement(CommonInfo commonInfo) {
        this.commonInfo = commonInfo;
        // Both flags are read once here and are unboxed later in plain conditions.
        this.matrixChangeOne = (Boolean) commonInfo.getParamCache().getParamValue("matrix_change_one");
        this.matrixUseOutPrice = (Boolean) commonInfo.getParamCache().getParamValue("matrix_use_outprice");
    }

    /**
     * Domain-keyed values overwrite earlier ones, so the last row for a domain wins. The exception
     * is destDomainTransOutQtyMap, which sums calouttransqty over all rows of the same domain.
     * Transfer values are keyed "srcDomainId_domainId", and null transfer quantities are stored as
     * zero.
     */
    public void addDomainInfoByRow(RowX row, RowMeta rowMeta) {
        //排序号
        String dySortListId = row.getString(rowMeta.getFieldIndex("dysortlistid"));
        // Keeps the last non-empty dysortlistid, so a later row with an empty value does not clear
        // it.
        sortId = StringUtils.isEmpty(dySortListId) ? sortId : dySortListId;
        //domainId主键
        String domainId = row.getString(rowMeta.getFieldIndex("domainid"));
        String srcDomainId = row.getString(rowMeta.getFieldIndex("srcdomainid"));
        BigDecimal balPeriodOutQty = row.getBigDecimal(rowMeta.getFieldIndex("baseqty_out"));
        BigDecimal balPeriodOutCost = row.getBigDecimal(rowMeta.getFieldIndex("actualcost_out"));
        // Example: actualcost_out 100 over baseqty_out 8 gives 12.5000000000; a zero quantity
        // yields price zero instead of a division error.
        BigDecimal outPrice = balPeriodOutQty.compareTo(BigDecimal.ZERO) != 0 ?
                balPeriodOutCost.divide(balPeriodOutQty, 10, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
        this.domainIdOutPriceMap.put(domainId, outPrice);
        // 期初成本金额
        beginCosts.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("begincost")));
        // 本期入库金额
        BigDecimal fixedInCost = row.getBigDecimal(rowMeta.getFieldIndex("fixedincost"));
        fixedInCosts.put(domainId, fixedInCost);
        // 本期入库数量
        BigDecimal fixedInqQty = row.getBigDecimal(rowMeta.getFieldIndex("fixedinqty"));
        // Example: fixedincost 30 over fixedinqty 4 gives 7.5. dealNoBeginNoIn uses this price
        // when the domain's type is FIXEDIN.
        BigDecimal fixedInPrice = fixedInqQty.compareTo(BigDecimal.ZERO) != 0 ? fixedInCost.divide(fixedInqQty, 10, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
        fixedInPriceS.put(domainId, fixedInPrice);
        // 本期出库数量
        BigDecimal fixedOutQty = row.getBigDecimal(rowMeta.getFieldIndex("fixedoutqty"));
        BigDecimal fixedOutCost = row.getBigDecimal(rowMeta.getFieldIndex("fixedoutcost"));
        // Used by dealNoBeginNoIn when the domain's type is FIXEDOUT; a zero quantity gives zero.
        BigDecimal fixedOutPrice = fixedOutQty.compareTo(BigDecimal.ZERO) != 0 ? fixedOutCost.divide(fixedOutQty, 10, BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO;
        fixedOutPriceS.put(domainId, fixedOutPrice);

        // Example: source "B" and destination "A" give key "B_A", the transfer from B into A.
        String transKey = srcDomainId + "_" + domainId;
        // 获取调入数量
        BigDecimal transQty = row.getBigDecimal(rowMeta.getFieldIndex("transqty"));
        transQty = transQty == null ? BigDecimal.ZERO : transQty;
        transInQtys.put(transKey, transQty);
        // 获取实际调出数量
        BigDecimal transOutQty = row.getBigDecimal(rowMeta.getFieldIndex("calouttransqty"));
        transOutQty = transOutQty == null ? BigDecimal.ZERO : transOutQty;
        transOutQtys.put(transKey, transOutQty);
        // 累计需要特殊处理到出库系数的实际调出数量
        BigDecimal tmpTransOutQty = destDomainTransOutQtyMap.computeIfAbsent(domainId, k -> BigDecimal.ZERO);
        destDomainTransOutQtyMap.put(domainId, tmpTransOutQty.add(transOutQty));
        // 获取调出账簿->源头出库账簿调拨的场景
        Set<String> srcDestDomainId = destDomainIdTransKeyMap.computeIfAbsent(domainId, k -> new HashSet<>(16));
        srcDestDomainId.add(transKey);
        // 本期出库金额
        fixedOutCosts.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("fixedoutcost")));
        // 期初数量
        beginQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("beginqty")));
        // 入库数量
        inQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("inqty")));
        // 出库数量
        outQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("outqty")));
        // 出库调整数量
        fixedOutQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("fixedoutqty")));
        // 入库调整数量
        fixedInQtys.put(domainId, row.getBigDecimal(rowMeta.getFieldIndex("fixedinqty")));
        // The linear contains check keeps each domain once, at its first-seen position.
        if (!domainIds.contains(domainId)) {
            domainIds.add(domainId);
        }
        // Overwritten on every row, so all rows are expected to share one sub-element.
        subElementId = row.getLong(rowMeta.getFieldIndex("subelementid"));
    }

    /**
     * The order matters. The per-domain rewrites must finish before buildMatrix reads the maps.
     * dealSelfValZero must run on the full n×n system. Removal comes only after that, and the
     * solution is mapped back with the same removal rule.
     */
    public Map<String, Object[]> dealMatrix() {
        int domainSize = domainIds.size();
        List<Integer> noOutPutIndex = new ArrayList<>(16);
        Set<Integer> allNeedRemoveIndexes = new HashSet<>(16);
        List<Integer> noInPutIndex = new ArrayList<>(16);
        // ----- 1.前置处理-删除无出库账簿 -----
        for (int index = 0; index < domainSize; index++) {
            // 本层账簿、源账簿
            String currDomainId = domainIds.get(index);
            // ----- 2.未匹配到出库成本的补0，并将该列删除 -----
            dealNotDomainOut(noOutPutIndex, index, currDomainId);
            // ----- 3.本期无入库，期初=0,本期出库取期初形成期初、本期入库，成本取出库账簿成本 -----
            dealNoBeginNoIn(noInPutIndex, index, currDomainId);
            // Re-adding the growing list on each pass is harmless because the target is a set.
            allNeedRemoveIndexes.addAll(noInPutIndex);
        }
        // ----- 4.生成系数邻接矩阵、常数邻接矩阵 -----
        BigDecimal[][] variableCoef = new BigDecimal[domainSize][domainSize];
        // 常数邻接矩阵
        BigDecimal[] constantCoef = new BigDecimal[domainSize];
        // Row i holds the equation of domain i, column j the coefficient of domain j's price; each
        // row reads coefficients times prices equal to the constant.
        buildMatrix(domainSize, variableCoef, constantCoef);
        // Runs before removal because it finds a row's domain through domainIds.get(i), which only
        // lines up with the unreduced matrix.
        dealSelfValZero(variableCoef, constantCoef);

        // With matrixChangeOne the no-outflow domains stay in, already rewritten by
        // dealNotDomainOut. getDomainPriceMap repeats this exact condition, so the two must change
        // together.
        if (!matrixChangeOne) {
            allNeedRemoveIndexes.addAll(noOutPutIndex);
        }
        // Rows, columns and constants are removed with the same index set, so the system stays
        // square and aligned.
        variableCoef = removeNoOutVar(domainSize, allNeedRemoveIndexes, variableCoef);
        constantCoef = removeNoOutCon(domainSize, allNeedRemoveIndexes, constantCoef);
        // ----- 5.解矩阵 -----

        BigDecimal[] resolveResult = null;
        MatrixInfo matrixInfo = new MatrixInfo();
        setCommonMatrixInfo(matrixInfo);
        matrixInfo.setNoOutPutIndex(noOutPutIndex);
        matrixInfo.setNoInPutIndex(noInPutIndex);
        matrixInfo.setConstantCoef(constantCoef);
        matrixInfo.setVariableCoef(variableCoef);
        MatrixLogUtils logUtils = new MatrixLogUtils(commonInfo, matrixInfo);
        // Never propagates solver failures; on error it returns an all-zero array of length
        // domainSize.
        resolveResult = resolveMatrix(domainSize, matrixInfo, logUtils);
        // ----- 6.处理结果 -----
        Map<String, BigDecimal> domainPriceMap = getDomainPriceMap(matrixInfo, resolveResult);
        matrixInfo.setResolveResult(resolveResult);
        matrixInfo.setDomainPriceMap(domainPriceMap);
        logUtils.logDetailInfo();
        buildResult(domainSize, resolveResult, domainPriceMap);
        return domainIdResultMap;
    }

    /**
     * Walks domainIds in order, skips every removed index and takes solution values one after
     * another. Example: domains A, B, C with B in noInPutIndex and solution [pA, pC] give A→pA and
     * C→pC. Surplus trailing entries of the zero fallback array are never read.
     */
    private Map<String, BigDecimal> getDomainPriceMap(MatrixInfo matrixInfo, BigDecimal[] resolveResult) {
        List<Integer> noOutPutIndex = matrixInfo.getNoOutPutIndex();
        List<Integer> noInPutIndex = matrixInfo.getNoInPutIndex();
        Map<String, BigDecimal> domainPriceMap = new HashMap<>(16);
        if (resolveResult != null) {
            int index = 0;
            int resultIndex = 0;
            for (String domainId : domainIds) {
                // Must mirror the removal rule in dealMatrix, or solution values would be assigned
                // to the wrong domains.
                boolean removeNoOut = noOutPutIndex.contains(index) && !matrixChangeOne;
                boolean removeNoIn = noInPutIndex.contains(index);
                if (removeNoOut || removeNoIn) {
                    index++;
                } else {
                    index++;
                    domainPriceMap.put(domainId, resolveResult[resultIndex++]);
                }
            }
        }
        return domainPriceMap;
    }

    private void buildResult(int domainSize, BigDecimal[] resolveResult, Map<String, BigDecimal> domainPriceMap) {
        // A null or empty solution gives price zero to every domain.
        boolean isNoResult = resolveResult == null || resolveResult.length < 1;
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < domainSize; index++) {
            // 本层账簿、源账簿
            String currDomainId = domainIds.get(index);
            // 域ID,子要素,价格,排序号
            Object[] result = new Object[6];
            result[0] = currDomainId;
            result[1] = subElementId;
            BigDecimal price = BigDecimal.ZERO;
            if (!isNoResult) {
                // Removed domains are absent from domainPriceMap and get price zero.
                BigDecimal domainPrice = domainPriceMap.get(currDomainId);
                price = domainPrice == null ? BigDecimal.ZERO : domainPrice;
            }
            result[2] = price;
            result[3] = sortId;
            result[4] = "";
            result[5] = "";
            domainIdResultMap.put(currDomainId, result);
        }
        if (builder.length() > 0) {
            String string = builder.toString();
            logger.info("成本域无解（解为0）：" + string);
        }
    }

    /**
     * Solves the reduced system held in matrixInfo. It logs the input first and closes the solver
     * factory whether or not solving succeeds.
     */
    private BigDecimal[] resolveMatrix(int domainSize, MatrixInfo matrixInfo, MatrixLogUtils logUtils) {
        BigDecimal[][] variableCoef = matrixInfo.getVariableCoef();
        BigDecimal[] constantCoef = matrixInfo.getConstantCoef();
        LinearEquationsDataFactory linearEqDataFactory = null;
        BigDecimal[] resolveResult;

        try {
            logUtils.logBeforeResolve();
            linearEqDataFactory = new LinearEquationsDataFactory(null, null);
            // The matrix_new_resolve parameter chooses between the two solver methods; the same
            // matrix and vector go to either one.
            Boolean newSov = (Boolean) commonInfo.getParamCache().getParamValue("matrix_new_resolve");
            if (newSov) {
                resolveResult = linearEqDataFactory.resolveNew(variableCoef, constantCoef);
            } else {
                resolveResult = linearEqDataFactory.resolve(variableCoef, constantCoef);
            }
        } catch (Exception e) {
            String noOutDomainId = "";
            try {
                if (e instanceof KDBizException) {
                    ErrorCode errorCode = ((KDBizException) e).getErrorCode();
                    if (errorCode != null) {
                        // The solver's error code is read as an index into domainIds, only to name
                        // a domain in the log. A non-numeric or out-of-range code throws inside
                        // the inner try, is logged, and the zero fallback is still returned.
                        Integer errorIndex = Integer.valueOf(errorCode.getCode());
                        noOutDomainId = domainIds.get(errorIndex);
                    }
                }
                logger.info("DealMatrix_Error：domainIds：" + domainIds + ", subelementId:" + subElementId + ",noout:" + noOutDomainId);
                logger.info(
                        "DealMatrixFunction reduce LinearEquationsDataFactory 解方程出错，相关信息：, subelementId:" + subElementId, e);
                String exMsg = "matrix-error-：" + ", subelementId:" + subElementId + ExceptionUtils.getExceptionStackTraceMessage(e);
                matrixInfo.setExMsg(exMsg);
            } catch (Throwable tr) {
                logger.error(tr);
            }
            // Sized to the full domain count, which is never smaller than the reduced system, so
            // getDomainPriceMap can read it safely.
            resolveResult = new BigDecimal[domainSize];
            for (int i = 0; i < domainSize; i++) {
                resolveResult[i] = BigDecimal.ZERO;
            }
            return resolveResult;
        } finally {
            // Runs on both the normal path and the early return from the catch block.
            if (linearEqDataFactory != null) {
                linearEqDataFactory.close();
            }
        }
        return resolveResult;
    }

    // 成本域ID,子要素,价格,排序号
    public Object[] getResultByDomainId(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        return result;
    }

    public String getResultDomainId(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        // Unknown domains return the requested id itself.
        String returnValue = result == null ? domainId : (String) result[0];
        return returnValue;
    }

    public Long getResultSubEleId(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        // Unknown domains return 0L.
        Long returnValue = result == null ? 0L : (Long) result[1];
        return returnValue;
    }

    public BigDecimal getResultPrice(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        // Unknown domains return zero.
        BigDecimal returnValue = result == null ? BigDecimal.ZERO : (BigDecimal) result[2];
        return returnValue;
    }

    /**
     * Updates the stored array in place, so getResult and later getters see the new price; unknown
     * domains are ignored.
     */
    public void setResultPrice(String domainId, BigDecimal value) {
        Object[] result = domainIdResultMap.get(domainId);
        if (result == null) {
            return;
        }
        result[2] = value;
    }

    public String getResultSortListId(String domainId) {
        Object[] result = domainIdResultMap.get(domainId);
        // Unknown domains fall back to the shared sortId.
        String returnValue = result == null ? sortId : (String) result[3];
        return returnValue;
    }

    public void setSubElementId(Long subElementId) {
        this.subElementId = subElementId;
    }

    public Map<Object, BigDecimal> getBeginCosts() {
        return beginCosts;
    }

    public Map<Object, BigDecimal> getDomainIdOutPriceMap() {
        return domainIdOutPriceMap;
    }

    public Map<Object, BigDecimal> getFixedInCosts() {
        return fixedInCosts;
    }

    public Map<Object, BigDecimal> getTransInQtys() {
        return transInQtys;
    }

    public Map<Object, BigDecimal> getTransOutQtys() {
        return transOutQtys;
    }

    public Map<Object, BigDecimal> getFixedOutCosts() {
        return fixedOutCosts;
    }

    public Map<Object, BigDecimal> getBeginQtys() {
        return beginQtys;
    }

    public Map<Object, BigDecimal> getInQtys() {
        return inQtys;
    }

    public Map<Object, BigDecimal> getOutQtys() {
        return outQtys;
    }

    public Map<Object, BigDecimal> getFixedOutQtys() {
        return fixedOutQtys;
    }

    public Map<Object, BigDecimal> getFixedInQtys() {
        return fixedInQtys;
    }

    public Map<String, Set<String>> getDestDomainIdTransKeyMap() {
        return destDomainIdTransKeyMap;
    }

    public List<String> getDomainIds() {
        return domainIds;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    public Map<Object, BigDecimal> getDestDomainTransOutQtyMap() {
        return destDomainTransOutQtyMap;
    }

    private BigDecimal getBigDecimal(Map<Object, BigDecimal> map, Object key) {
        // Absent keys count as zero, so every coefficient formula treats missing quantities or
        // costs as 0.
        BigDecimal value = map.get(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    private BigDecimal getSelfCoefVal(
            String currDomainId,
            // 调入数量
            Map<Object, BigDecimal> transQtys,
            // 期初数量
            Map<Object, BigDecimal> beginQtys,
            // 入库数量
            Map<Object, BigDecimal> inQtys,
            // 出库数量
            Map<Object, BigDecimal> outQtys,
            // 出库调整数量
            Map<Object, BigDecimal> fixedOutQtys,
            // 调出数量
            Map<Object, BigDecimal> transOutQtys,
            // 特殊处理出库系数实际调拨出库数量
            Map<Object, BigDecimal> destDomainTransOutQtyMap) {
        // Diagonal term: selfTransIn·outQty − (outQty − fixedOutQty − destTransOut)·(beginQty +
        // inQty) − (beginQty + inQty)·selfTransOut, where "self" uses key cur_cur. Example: outQty
        // 10, fixedOutQty 2, destTransOut 3, beginQty 5, inQty 15, no self transfers gives 0 −
        // 5·20 − 0 = −100.
        String transKey = currDomainId + "_" + currDomainId;
        BigDecimal selfTransQty = getBigDecimal(transQtys, transKey);
        BigDecimal outQty = getBigDecimal(outQtys, currDomainId);
        BigDecimal noFixedOutQty = getBigDecimal(outQtys, currDomainId).subtract(getBigDecimal(fixedOutQtys, currDomainId))
                .subtract(getBigDecimal(destDomainTransOutQtyMap, currDomainId));
        BigDecimal totalInQty = getBigDecimal(beginQtys, currDomainId).add(getBigDecimal(inQtys, currDomainId));
        BigDecimal selfTransOutQty = getBigDecimal(transOutQtys, transKey);
        BigDecimal rightOutQty = totalInQty.multiply(selfTransOutQty).setScale(10, BigDecimal.ROUND_HALF_UP);
        return selfTransQty.multiply(outQty).subtract(noFixedOutQty.multiply(totalInQty))
                .subtract(rightOutQty).setScale(10, BigDecimal.ROUND_HALF_UP);
    }

    private BigDecimal getOtherDomainCoefVal(String currDomainId, String srcDomainId,
                                             // 调入数量
                                             Map<Object, BigDecimal> transQtys,
                                             // 出库数量
                                             Map<Object, BigDecimal> outQtys,
                                             // 调出数量
                                             Map<Object, BigDecimal> transOutQtys,
                                             // 期初数量
                                             Map<Object, BigDecimal> beginQtys,
                                             // 入库数量
                                             Map<Object, BigDecimal> inQtys) {
        // Off-diagonal term for column src in row cur: transIn(src_cur)·outQty(cur) − (beginQty +
        // inQty)(cur)·transOut(src_cur). Example: transIn 4, outQty 10, transOut 1, total inbound
        // 20 gives 40 − 20 = 20.
        String transKey = srcDomainId + "_" + currDomainId;
        BigDecimal transQty = getBigDecimal(transQtys, transKey);
        BigDecimal outQty = getBigDecimal(outQtys, currDomainId);
        BigDecimal transOutQty = getBigDecimal(transOutQtys, transKey);
        BigDecimal totalInQty = getBigDecimal(beginQtys, currDomainId).add(getBigDecimal(inQtys, currDomainId));
        BigDecimal rigthOutQty = totalInQty.multiply(transOutQty).setScale(10, BigDecimal.ROUND_HALF_UP);
        // Logs the operands of every off-diagonal pair at info level, which is n·(n−1) lines per
        // sub-element.
        logger.info(currDomainId + "-DealMatrixFunction-getOtherDomainCoefVal==>{}", Arrays.asList(transKey, transQty, outQty, transOutQty, totalInQty, rigthOutQty));
        return transQty.multiply(outQty).subtract(rigthOutQty).setScale(10, BigDecimal.ROUND_HALF_UP);
    }

    /***
     * 常数项系数
     */
    private BigDecimal getConstantCoefVal(String currDomainId, Map<Object, BigDecimal> inQtys, Map<Object, BigDecimal> outQtys, Map<Object, BigDecimal> beginQtys,
                                          Map<Object, BigDecimal> fixedInCosts, Map<Object, BigDecimal> fixedOutCosts, Map<Object, BigDecimal> beginCosts) {
        // Constant: fixedOutCost·(beginQty + inQty) − (beginCost + fixedInCost)·outQty. Example:
        // 40·20 − 160·10 = −800. With the diagonal −100 above and no other domains, −100·p = −800
        // gives p = 8.
        BigDecimal fixedOutCost = getBigDecimal(fixedOutCosts, currDomainId);
        BigDecimal totalInQty = getBigDecimal(beginQtys, currDomainId).add(getBigDecimal(inQtys, currDomainId));
        BigDecimal beginAndFixedInCost = getBigDecimal(beginCosts, currDomainId).add(getBigDecimal(fixedInCosts, currDomainId));
        BigDecimal outQty = getBigDecimal(outQtys, currDomainId);
        return fixedOutCost.multiply(totalInQty).subtract(beginAndFixedInCost.multiply(outQty))
                .setScale(10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 删除无出库字段
     *
     * @param domainSize    成本域数量
     * @param noOutPutIndex 下标
     * @param variableCoef  系数
     */
    private BigDecimal[][] removeNoOutVar(int domainSize, Set<Integer> noOutPutIndex, BigDecimal[][] variableCoef) {
        // 计算原始矩阵n * n
        int matrixCount = domainSize;
        // 计算新矩阵
        int finalDmCount = matrixCount - noOutPutIndex.size();
        // Sized n minus the number of removed indexes; both arrays are only used when something is
        // removed.
        BigDecimal[][] tempVariableMatrix = new BigDecimal[finalDmCount][finalDmCount];
        BigDecimal[][] finalVariableMatrix = new BigDecimal[finalDmCount][finalDmCount];
        int tempindex = 0;
        // With an empty set the original matrix is returned unchanged.
        if (!noOutPutIndex.isEmpty()) {
            for (int i = 0; i < matrixCount; i++) {
                if (!noOutPutIndex.contains(i)) {
                    // First pass keeps the surviving rows, which are the original row arrays, not
                    // copies.
                    tempVariableMatrix[tempindex++] = variableCoef[i];
                }
            }
            // Second pass keeps the surviving columns of each kept row. Example: n = 3 with {1}
            // removed gives a 2×2 matrix built from rows and columns 0 and 2.
            for (int i = 0; i < finalDmCount; i++) {
                tempindex = 0;
                for (int j = 0; j < matrixCount; j++) {
                    if (!noOutPutIndex.contains(j)) {
                        finalVariableMatrix[i][tempindex++] = tempVariableMatrix[i][j];
                    }
                }
            }
            variableCoef = finalVariableMatrix;
        }
        return variableCoef;
    }

    /**
     * 自身系数为0时，按期初+入库调整计算单价
     *
     * @param variableCoef 系数
     * @param constantCoef 常数项
     */
    private void dealSelfValZero(BigDecimal[][] variableCoef, BigDecimal[] constantCoef) {
        // 是否处理自身系数为0的成本域
        Boolean sameVarUseBeginIn = (Boolean) commonInfo.getParamCache().getParamValue(CalDbParamConstant.MATRIX_SAMEVAR_USE_BEGININ);
        // When the parameter is off, zero diagonals are left for the solver to handle.
        if (!sameVarUseBeginIn) {
            return;
        }
        StringBuilder builder1 = new StringBuilder();
        StringBuilder builder2 = new StringBuilder();
        for (int i = 0; i < variableCoef.length; i++) {
            // 自消耗为0
            if (variableCoef[i][i].compareTo(BigDecimal.ZERO) == 0) {
                // Row i still matches domainIds here because no removal has happened yet.
                String currDomainId = domainIds.get(i);
                BigDecimal curBeginCost = getBigDecimal(beginCosts, currDomainId);
                BigDecimal curFixedCost = getBigDecimal(fixedInCosts, currDomainId);
                BigDecimal curBeginQty = getBigDecimal(beginQtys, currDomainId);
                BigDecimal curFixedInQty = getBigDecimal(fixedInQtys, currDomainId);
                BigDecimal curAllInQty = curBeginQty.add(curFixedInQty);
                BigDecimal curAllInCost = curBeginCost.add(curFixedCost);
                // Rows with zero opening plus inbound-adjustment quantity are left unchanged and
                // are only logged through builder2.
                if (curAllInQty.compareTo(BigDecimal.ZERO) != 0) {
                    // 该行其它系数全部置0，行表达式右侧取(期初+入库调整金额)/(期初+入库调整数量)
                    // 对角线系数值为1
                    variableCoef[i][i] = BigDecimal.ONE;
                    // Zeroing the rest of the row turns it into 1·p = constant, which fixes this
                    // domain's price directly.
                    for (int j = 0; j < variableCoef.length; j++) {
                        if (j != i) {
                            variableCoef[i][j] = BigDecimal.ZERO;
                        }
                    }
                    // Example: beginCost 50 plus fixedInCost 30 over beginQty 4 plus fixedInQty 6
                    // gives 8.0000000000.
                    constantCoef[i] = curAllInCost.divide(curAllInQty, 10, RoundingMode.HALF_UP);
                    builder1.append(currDomainId);
                    builder1.append("#");
                }
                // builder2 lists every zero-diagonal domain; builder1 lists only those that were
                // converted.
                builder2.append(currDomainId);
                builder2.append("#");
            }
        }
        // Logs the domains whose rows were converted.
        if (builder1.length() > 0) {
            String zeroCoefDomainIds = builder1.toString();
            logger.info("DealMatrix_Error：系数为0，并转换 ==>{}", zeroCoefDomainIds);
        }
        // Logs every domain found with a zero diagonal.
        if (builder2.length() > 0) {
            String str = builder2.toString();
            logger.info("DealMatrix_Error：系数为0 ==>{}", str);
        }
    }

    /**
     * 删除无出库字段
     *
     * @param domainSize    成本域数量
     * @param noOutPutIndex 下标
     * @param constantCoef  常数项
     */
    private BigDecimal[] removeNoOutCon(int domainSize, Set<Integer> noOutPutIndex, BigDecimal[] constantCoef) {
        // 计算原始矩阵n * n
        int matrixCount = domainSize;
        // 计算新矩阵
        int finalDmCount = matrixCount - noOutPutIndex.size();
        // The same removal as removeNoOutVar, applied to the constant vector; an empty set returns
        // the input unchanged.
        BigDecimal[] finalConstantMatrix = new BigDecimal[finalDmCount];
        int finalindex = 0;
        if (!noOutPutIndex.isEmpty()) {
            for (int i = 0; i < matrixCount; i++) {
                if (!noOutPutIndex.contains(i)) {
                    finalConstantMatrix[finalindex++] = constantCoef[i];
                }
            }
            constantCoef = finalConstantMatrix;
        }
        return constantCoef;
    }

    private void dealNoBeginNoIn(List<Integer> noInPutIndex, int index, String currDomainId) {
        // 是否处理
        if (!matrixUseOutPrice) {
            return;
        }
        // 本期入库数量
        BigDecimal inQty = getBigDecimal(inQtys, currDomainId);
        // 期初数量
        BigDecimal beginQty = getBigDecimal(beginQtys, currDomainId);
        // 本期入库、期初均无数量
        if (inQty.add(beginQty).compareTo(BigDecimal.ZERO) == 0) {
            // Applies only when opening plus inbound quantity is exactly zero. The domain's
            // adjustment type picks the price: FIXEDIN takes fixedInPriceS, FIXEDOUT takes
            // fixedOutPriceS, and any other non-null type keeps zero but is still rewritten.
            BigDecimal outPrice = BigDecimal.ZERO;
            // 本期入库、期初均无数据，成本取成本域的成本，从出库账簿成本上优先取入库调整；不存在则出库调整
            MatrixTypeEnum priceMatrixType = getDomainIdFixedPriceTypeMap().get(currDomainId);
            // Worked result of the rewrite below: opening qty 1 at cost outPrice, outflow 1, and
            // all transfers into it zero. This gives a diagonal of −1, zero off-diagonals and a
            // constant of −outPrice, so the solved price equals outPrice, for example 7.5.
            if (MatrixTypeEnum.FIXEDIN == priceMatrixType) {
                outPrice = getBigDecimal(fixedInPriceS, currDomainId);
            } else if (MatrixTypeEnum.FIXEDOUT == priceMatrixType) {
                outPrice = getBigDecimal(fixedOutPriceS, currDomainId);
            }
            // 存在调整
            if (priceMatrixType != null) {
                // 期初成本金额
                beginCosts.put(currDomainId, BigDecimal.ONE.multiply(outPrice));
                // 期初数量
                beginQtys.put(currDomainId, BigDecimal.ONE);
                // 入库调整金额
                fixedInCosts.put(currDomainId, BigDecimal.ZERO);
                // Zeroes transfers into this domain from every domain, itself included, so its row
                // keeps no off-diagonal terms. Entries where it is the source are not touched.
                for (String srcDomainId : domainIds) {
                    String transKey = srcDomainId + "_" + currDomainId;
                    transInQtys.put(transKey, BigDecimal.ZERO);
                }
                // 入库数量
                inQtys.put(currDomainId, BigDecimal.ZERO);
                // 出库数量
                outQtys.put(currDomainId, BigDecimal.ONE);
                // Zeroing the outflow adjustments keeps the diagonal at exactly −1 for the rewrite
                // above. With no type found, the index goes to noInPutIndex, the domain is removed
                // and its price is zero.
                fixedOutCosts.put(currDomainId, BigDecimal.ZERO);
                // 出库调整数量
                fixedOutQtys.put(currDomainId, BigDecimal.ZERO);
                destDomainTransOutQtyMap.put(currDomainId, BigDecimal.ZERO);
                for (String srcDomainId : domainIds) {
                    String transKey = srcDomainId + "_" + currDomainId;
                    transOutQtys.put(transKey, BigDecimal.ZERO);
                }
            } else {
                // 默认均无放入无入库下标内，最后结果为0
                // 调整处均无，删除该成本域表达式
                noInPutIndex.add(index);
            }
        }
    }

    /**
     * A domain counts as having no real outflow when outflow is zero or consists entirely of
     * adjustment, for example outqty 5 and fixedoutqty 5. Its index is recorded either way, and
     * matrixChangeOne only decides whether it is rewritten or later removed.
     */
    private void dealNotDomainOut(List<Integer> noOutPutIndex, int index, String currDomainId) {
        BigDecimal outQty = getBigDecimal(outQtys, currDomainId);
        BigDecimal fixedOutQty = getBigDecimal(fixedOutQtys, currDomainId);
        boolean realOutQtyZero = outQty.compareTo(fixedOutQty) == 0;
        if (BigDecimal.ZERO.compareTo(outQty) == 0 || realOutQtyZero) {
            noOutPutIndex.add(index);
            // After the rewrite the row becomes selfTransIn − (beginQty + inQty) on the diagonal
            // and −(beginCost + fixedInCost) as the constant. Example: inbound 20, cost 160 and no
            // transfers give −20·p = −160, so p = 8.
            if (matrixChangeOne) {
                // 出库数量变1
                outQtys.put(currDomainId, BigDecimal.ONE);
                // 出库金额清0
                fixedOutCosts.put(currDomainId, BigDecimal.ZERO);
                // 出库调整数量清0
                fixedOutQtys.put(currDomainId, BigDecimal.ZERO);
                destDomainTransOutQtyMap.put(currDomainId, BigDecimal.ZERO);
                // Zeroes the outbound transfer quantities of every pair into this domain, so only
                // inbound quantities remain in its off-diagonal terms.
                for (String srcDomainId : domainIds) {
                    // currDomainId-调入、源头源手-调出
                    String transKey = srcDomainId + "_" + currDomainId;
                    // 实际调出数量都置0
                    transOutQtys.put(transKey, BigDecimal.ZERO);
                }
            }
        }
    }

    private void buildMatrix(int domainSize, BigDecimal[][] variableCoef, BigDecimal[] constantCoef) {
        // 2.生成二维数组变量系数，变量系数
        for (int index = 0; index < domainSize; index++) {
            // 本层账簿、源账簿
            String currDomainId = domainIds.get(index);
            // Columns follow domainIds just as rows do, so the diagonal is where a domain meets
            // itself.
            int secdIndex = 0;
            for (String srcDomainId : domainIds) {
                if (currDomainId.equals(srcDomainId)) {
                    variableCoef[index][secdIndex] = getSelfCoefVal(
                            currDomainId, transInQtys, beginQtys, inQtys, outQtys, fixedOutQtys, transOutQtys, destDomainTransOutQtyMap);
                } else {
                    variableCoef[index][secdIndex] = getOtherDomainCoefVal(currDomainId, srcDomainId, transInQtys, outQtys, transOutQtys, beginQtys, inQtys);
                }
                secdIndex++;
            }
        }
        // 3.常数矩阵系数
        for (int index = 0; index < domainSize; index++) {
            // 本层账簿、源账簿
            String currDomainId = domainIds.get(index);
            // Constants are computed in a separate pass over the same already rewritten maps.
            constantCoef[index] = getConstantCoefVal(currDomainId, inQtys, outQtys, beginQtys, fixedInCosts, fixedOutCosts, beginCosts);
        }
    }

    /**
     * Records the adjusted input maps, after the per-domain rewrites, on the MatrixInfo that is
     * passed to MatrixLogUtils.
     */
    private void setCommonMatrixInfo(MatrixInfo matrixInfo) {
        matrixInfo.setSubelementId(subElementId);
        matrixInfo.setDomainIds(domainIds);
        matrixInfo.setTransInQtys(transInQtys);
        matrixInfo.setBeginQtys(beginQtys);
        matrixInfo.setInQtys(inQtys);
        matrixInfo.setOutQtys(outQtys);
        matrixInfo.setFixedOutQtys(fixedOutQtys);
        matrixInfo.setTransOutQtys(transOutQtys);
        matrixInfo.setDestDomainTransOutQtyMap(destDomainTransOutQtyMap);
        matrixInfo.setFixedInCosts(fixedInCosts);
        matrixInfo.setFixedOutCosts(fixedOutCosts);
        matrixInfo.setBeginCosts(beginCosts);
    }

    /**
     * Returns the stored result map itself, so changes made by the caller affect later getter
     * calls.
     */
    public Map<String, Object[]> getResult() {
        return domainIdResultMap;
    }

    public Map<Object, BigDecimal> getFixedInPriceS() {
        return fixedInPriceS;
    }

    public Map<Object, BigDecimal> getFixedOutPriceS() {
        return fixedOutPriceS;
    }

    /**
     * Call this before dealMatrix; dealNoBeginNoIn reads the map during that call.
     */
    public void setDomainIdFixedPriceTypeMap(Map<String, MatrixTypeEnum> domainIdFixedPriceTypeMap) {
        this.domainIdFixedPriceTypeMap = domainIdFixedPriceTypeMap;
    }

    public Map<String, MatrixTypeEnum> getDomainIdFixedPriceTypeMap() {
        return domainIdFixedPriceTypeMap;
    }

}
