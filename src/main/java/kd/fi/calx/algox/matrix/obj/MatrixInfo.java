/*
 * Holds one sub-element's matrix for logging: the domains taking part, the quantity and cost maps
 * behind the coefficients, the coefficient matrix, the constant terms, the solved results, the
 * per-domain prices and any solver error message. The class does no calculation and checks
 * nothing. Every setter stores the reference it is given and every getter returns that same
 * object, so later changes the caller makes to a map or array show up in the log. Because the
 * class is Serializable, every object stored here must itself be serializable when the instance is
 * serialized.
 */
package kd.fi.calx.algox.matrix.obj;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 一个成本要素的矩阵：参与方程的成本域、构成系数的数量金额、系数矩阵、常数项及求解结果，
 * 供矩阵日志输出使用。数量金额的 Map 与 DealMatrixBySubElement 中的同名 Map 是同一对象。
 */
public class MatrixInfo implements Serializable {

    private static final long serialVersionUID = -2446128394415063829L;

    private Long subelementId;
    /**
     * The order is kept as given; nothing here compares its size with the lengths of the arrays.
     */
    private List<String> domainIds;
    // 由srcdomainid+'_'+domainid表示key
    private Map<Object, BigDecimal> transInQtys;
    /**
     * Keys are typed Object, so lookups depend only on the equals method of whatever key objects
     * the caller puts in.
     */
    private Map<Object, BigDecimal> transOutQtys;
    private Map<Object, BigDecimal> beginQtys;
    private Map<Object, BigDecimal> inQtys;
    private Map<Object, BigDecimal> outQtys;
    private Map<Object, BigDecimal> fixedOutQtys;
    private Map<Object, BigDecimal> destDomainTransOutQtyMap;
    private Map<Object, BigDecimal> fixedInCosts;
    private Map<Object, BigDecimal> fixedOutCosts;
    private Map<Object, BigDecimal> beginCosts;
    // 无出库成本域下标
    private List<Integer> noOutPutIndex;
    // 无入库成本域下标
    private List<Integer> noInPutIndex;
    /**
     * Kept as given, with no copy and no check that it is square or that its length matches
     * constantCoef.
     */
    private BigDecimal[][] variableCoef;
    private BigDecimal[] constantCoef;
    /**
     * Null until setResolveResult is called.
     */
    private BigDecimal[] resolveResult;
    /**
     * Keyed by String, unlike the quantity and cost maps, whose keys are Object.
     */
    private Map<String, BigDecimal> domainPriceMap;
    // 解方程异常信息
    private String exMsg;

    public Long getSubelementId() {
        return subelementId;
    }

    public void setSubelementId(Long subelementId) {
        this.subelementId = subelementId;
    }

    public List<String> getDomainIds() {
        return domainIds;
    }

    public void setDomainIds(List<String> domainIds) {
        this.domainIds = domainIds;
    }

    public Map<Object, BigDecimal> getTransInQtys() {
        return transInQtys;
    }

    public void setTransInQtys(Map<Object, BigDecimal> transInQtys) {
        this.transInQtys = transInQtys;
    }

    public Map<Object, BigDecimal> getTransOutQtys() {
        return transOutQtys;
    }

    public void setTransOutQtys(Map<Object, BigDecimal> transOutQtys) {
        this.transOutQtys = transOutQtys;
    }

    public Map<Object, BigDecimal> getBeginQtys() {
        return beginQtys;
    }

    public void setBeginQtys(Map<Object, BigDecimal> beginQtys) {
        this.beginQtys = beginQtys;
    }

    public Map<Object, BigDecimal> getInQtys() {
        return inQtys;
    }

    public void setInQtys(Map<Object, BigDecimal> inQtys) {
        this.inQtys = inQtys;
    }

    public Map<Object, BigDecimal> getOutQtys() {
        return outQtys;
    }

    public void setOutQtys(Map<Object, BigDecimal> outQtys) {
        this.outQtys = outQtys;
    }

    public Map<Object, BigDecimal> getFixedOutQtys() {
        return fixedOutQtys;
    }

    public void setFixedOutQtys(Map<Object, BigDecimal> fixedOutQtys) {
        this.fixedOutQtys = fixedOutQtys;
    }

    public Map<Object, BigDecimal> getDestDomainTransOutQtyMap() {
        return destDomainTransOutQtyMap;
    }

    public void setDestDomainTransOutQtyMap(Map<Object, BigDecimal> destDomainTransOutQtyMap) {
        this.destDomainTransOutQtyMap = destDomainTransOutQtyMap;
    }

    public Map<Object, BigDecimal> getFixedInCosts() {
        return fixedInCosts;
    }

    public void setFixedInCosts(Map<Object, BigDecimal> fixedInCosts) {
        this.fixedInCosts = fixedInCosts;
    }

    public Map<Object, BigDecimal> getFixedOutCosts() {
        return fixedOutCosts;
    }

    public void setFixedOutCosts(Map<Object, BigDecimal> fixedOutCosts) {
        this.fixedOutCosts = fixedOutCosts;
    }

    public Map<Object, BigDecimal> getBeginCosts() {
        return beginCosts;
    }

    public void setBeginCosts(Map<Object, BigDecimal> beginCosts) {
        this.beginCosts = beginCosts;
    }

    public List<Integer> getNoOutPutIndex() {
        return noOutPutIndex;
    }

    public void setNoOutPutIndex(List<Integer> noOutPutIndex) {
        this.noOutPutIndex = noOutPutIndex;
    }

    public List<Integer> getNoInPutIndex() {
        return noInPutIndex;
    }

    public void setNoInPutIndex(List<Integer> noInPutIndex) {
        this.noInPutIndex = noInPutIndex;
    }

    public BigDecimal[][] getVariableCoef() {
        return variableCoef;
    }

    public void setVariableCoef(BigDecimal[][] variableCoef) {
        // Stores the caller's array itself, so writing into it afterwards also changes the logged
        // matrix.
        this.variableCoef = variableCoef;
    }

    public BigDecimal[] getConstantCoef() {
        return constantCoef;
    }

    public void setConstantCoef(BigDecimal[] constantCoef) {
        this.constantCoef = constantCoef;
    }

    public BigDecimal[] getResolveResult() {
        return resolveResult;
    }

    public void setResolveResult(BigDecimal[] resolveResult) {
        this.resolveResult = resolveResult;
    }

    public Map<String, BigDecimal> getDomainPriceMap() {
        return domainPriceMap;
    }

    public void setDomainPriceMap(Map<String, BigDecimal> domainPriceMap) {
        this.domainPriceMap = domainPriceMap;
    }

    public String getExMsg() {
        return exMsg;
    }

    public void setExMsg(String exMsg) {
        this.exMsg = exMsg;
    }
}
