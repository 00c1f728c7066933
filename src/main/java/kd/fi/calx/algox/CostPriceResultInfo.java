/*
 * Carries the outcome of one cost price lookup: the success flag and error text, where the price
 * came from, and unit costs keyed either by cost sub-element ID or by cost item field name. A
 * producer fills the source details and one of the two maps, sets detail to say which map holds
 * the price, and then calls refreshTotalUnitCost. The total is a stored value, not computed on
 * read.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次成本取价的结果。
 * <p>
 * 取价成功时，明细结果（detail）按成本子要素给出单价，非明细结果按成本项目字段给出单价；
 * 总单价由 refreshTotalUnitCost 按结果类型汇总得出，在此之前为 0。取价失败时 errMsg 说明原因。
 * 结果会缓存在成本域信息中随函数传递，所以可序列化。
 */
public class CostPriceResultInfo implements Serializable {

    private static final long serialVersionUID = 6042119385772350143L;

    /** 是否取到价格 */
    private boolean success;
    /** 是否按成本子要素给出的明细单价 */
    private boolean detail;
    /** 取价失败原因 */
    private String errMsg;
    /** 取价方案（配置）编码 */
    private String srcSchemeNum;
    /** 取价方案（配置）名称 */
    private String srcSchemeName;
    /** 取价类型名称（价格来源） */
    private String srcPriceName;
    /** 价格来源单据编号 */
    private String srcBillno;
    /** 价格来源单据记账日期 */
    private Date srcBookdate;
    /** 取价对象 */
    private String priceobject;
    /** 取价方案ID */
    private Long priceschemeId;
    /** 取价维度 */
    private String pricedimension;
    /** 取价的目标分录ID */
    private Long entryId;
    /** 成本子要素ID与单价 */
    private Map<Long, BigDecimal> costSubElementUnitcostMap = new LinkedHashMap<>(16);
    /** 成本项目字段与单价（非明细结果） */
    private Map<String, BigDecimal> entryUnitcostMap = new LinkedHashMap<>(16);
    /** 总单价 */
    private BigDecimal totalUnitCost = BigDecimal.ZERO;

    public CostPriceResultInfo() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isDetail() {
        return detail;
    }

    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getSrcSchemeNum() {
        return srcSchemeNum;
    }

    public void setSrcSchemeNum(String srcSchemeNum) {
        this.srcSchemeNum = srcSchemeNum;
    }

    public void setSrcSchemeName(String srcSchemeName) {
        this.srcSchemeName = srcSchemeName;
    }

    public String getSrcPriceName() {
        return srcPriceName;
    }

    public void setSrcPriceName(String srcPriceName) {
        this.srcPriceName = srcPriceName;
    }

    public String getSrcBillno() {
        return srcBillno;
    }

    public void setSrcBillno(String srcBillno) {
        this.srcBillno = srcBillno;
    }

    public Date getSrcBookdate() {
        return srcBookdate;
    }

    public void setSrcBookdate(Date srcBookdate) {
        this.srcBookdate = srcBookdate;
    }

    public String getPriceobject() {
        return priceobject;
    }

    public void setPriceobject(String priceobject) {
        this.priceobject = priceobject;
    }

    public Long getPriceschemeId() {
        return priceschemeId;
    }

    public void setPriceschemeId(Long priceschemeId) {
        this.priceschemeId = priceschemeId;
    }

    public String getPricedimension() {
        return pricedimension;
    }

    public void setPricedimension(String pricedimension) {
        this.pricedimension = pricedimension;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Returns the live map, so entries put through it change this result; the total does not
     * follow them until refreshTotalUnitCost runs.
     */
    public Map<Long, BigDecimal> getCostSubElementUnitcostMap() {
        return costSubElementUnitcostMap;
    }

    /**
     * Replaces the map; a null map makes a later detail refresh give a total of zero instead of
     * failing.
     */
    public void setCostSubElementUnitcostMap(Map<Long, BigDecimal> costSubElementUnitcostMap) {
        this.costSubElementUnitcostMap = costSubElementUnitcostMap;
    }

    /**
     * 设置一个成本子要素的单价，同一子要素再次设置时覆盖原值。
     */
    public void putCostSubElementUnitcostMap(Long costSubElementId, BigDecimal unitCost) {
        // The default map keeps insertion order, which toString shows.
        this.costSubElementUnitcostMap.put(costSubElementId, unitCost);
    }

    /**
     * 设置一个成本项目字段的单价，同一字段再次设置时覆盖原值。
     */
    public void putEntryUnitcostMap(String entryField, BigDecimal unitCost) {
        this.entryUnitcostMap.put(entryField, unitCost);
    }

    /**
     * Holds what the last refreshTotalUnitCost stored, which is zero before the first call; later
     * puts do not change it.
     */
    public BigDecimal getTotalUnitCost() {
        return totalUnitCost;
    }

    /**
     * 重算总单价：明细结果取各成本子要素单价之和，非明细结果取各成本项目单价之和，空值不计。
     */
    public void refreshTotalUnitCost() {
        BigDecimal total = BigDecimal.ZERO;
        // The detail flag alone picks the map, so it must be set before refreshing. Example:
        // detail true with sub-element prices 2.5, null and 1.5 gives 4.0, and the field map is
        // not looked at.
        Map<?, BigDecimal> unitCostMap = detail ? costSubElementUnitcostMap : entryUnitcostMap;
        if (unitCostMap != null) {
            for (BigDecimal unitCost : unitCostMap.values()) {
                if (unitCost != null) {
                    total = total.add(unitCost);
                }
            }
        }
        this.totalUnitCost = total;
    }

    @Override
    public String toString() {
        // Lists every field, both maps included, with null values shown as the text null.
        return "CostPriceResultInfo{success=" + success + ", detail=" + detail + ", errMsg=" + errMsg
                + ", srcSchemeNum=" + srcSchemeNum + ", srcSchemeName=" + srcSchemeName + ", srcPriceName="
                + srcPriceName + ", srcBillno=" + srcBillno + ", srcBookdate=" + srcBookdate + ", priceobject="
                + priceobject + ", priceschemeId=" + priceschemeId + ", pricedimension=" + pricedimension
                + ", entryId=" + entryId + ", costSubElementUnitcostMap=" + costSubElementUnitcostMap
                + ", entryUnitcostMap=" + entryUnitcostMap + ", totalUnitCost=" + totalUnitCost + "}";
    }
}
