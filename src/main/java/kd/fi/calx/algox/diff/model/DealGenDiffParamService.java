/*
 * Carries the quantity and difference maps from the rate calculation to report generation,
 * unchanged. Each map is set once in the constructor and only read after that. No copies are made,
 * so the holder shares its maps with whoever built them.
 */
package kd.fi.calx.algox.diff.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 生成差异分摊报告所需的数据：差异率计算时得到的各成本域数量与差异。
 * The maps are the ones DiffRateCalcService builds, keyed the same way (cost domain and cost
 * subelement for amounts, cost domain for quantities). The holder is handed to the report
 * function of the allocation job, so it is serializable.
 */
public class DealGenDiffParamService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 本期出库数量
     */
    private Map<String, BigDecimal> periodOutputQtyMap;

    /**
     * 本期固定差异（调差）出库数量
     */
    private Map<String, BigDecimal> periodFixedOutputQtyMap;

    /**
     * 带成本域的调入数量
     */
    private Map<String, BigDecimal> transInQtyWithDmMap;

    /**
     * 本期入库数量
     */
    private Map<String, BigDecimal> periodIntputQtyMap;

    /**
     * 跨期出库差异
     */
    private Map<String, BigDecimal> crossPeriodOutputDiffMap;

    /**
     * 本期入库差异
     */
    private Map<String, BigDecimal> periodInputDiffMap;

    /**
     * 期初差异
     */
    private Map<String, BigDecimal> periodBeginDiffMap;

    /**
     * The references are stored as given, so any later change the builder makes to a map can be
     * seen through this holder. Serialization needs each map passed in to be serializable as well;
     * BigDecimal values already are. A null argument is stored as null, and its getter then
     * returns null.
     */
    public DealGenDiffParamService(Map<String, BigDecimal> periodOutputQtyMap,
                                   Map<String, BigDecimal> periodFixedOutputQtyMap,
                                   Map<String, BigDecimal> transInQtyWithDmMap,
                                   Map<String, BigDecimal> periodIntputQtyMap,
                                   Map<String, BigDecimal> crossPeriodOutputDiffMap,
                                   Map<String, BigDecimal> periodInputDiffMap,
                                   Map<String, BigDecimal> periodBeginDiffMap) {
        this.periodOutputQtyMap = periodOutputQtyMap;
        this.periodFixedOutputQtyMap = periodFixedOutputQtyMap;
        this.transInQtyWithDmMap = transInQtyWithDmMap;
        this.periodIntputQtyMap = periodIntputQtyMap;
        this.crossPeriodOutputDiffMap = crossPeriodOutputDiffMap;
        this.periodInputDiffMap = periodInputDiffMap;
        this.periodBeginDiffMap = periodBeginDiffMap;
    }

    /**
     * Like every getter here, this returns the stored map itself, so callers must not change it
     * unless the change is meant to reach the report.
     */
    public Map<String, BigDecimal> getPeriodOutputQtyMap() {
        return periodOutputQtyMap;
    }

    public Map<String, BigDecimal> getPeriodFixedOutputQtyMap() {
        return periodFixedOutputQtyMap;
    }

    public Map<String, BigDecimal> getTransInQtyWithDmMap() {
        return transInQtyWithDmMap;
    }

    public Map<String, BigDecimal> getPeriodIntputQtyMap() {
        return periodIntputQtyMap;
    }

    public Map<String, BigDecimal> getCrossPeriodOutputDiffMap() {
        return crossPeriodOutputDiffMap;
    }

    public Map<String, BigDecimal> getPeriodInputDiffMap() {
        return periodInputDiffMap;
    }

    public Map<String, BigDecimal> getPeriodBeginDiffMap() {
        return periodBeginDiffMap;
    }
}
