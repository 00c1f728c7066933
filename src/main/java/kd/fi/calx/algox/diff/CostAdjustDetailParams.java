/*
 * Carries one adjustment detail as a Serializable bean: the bill entry, the cost element and
 * subelement it touches, and the amount. All of its fields are nullable wrappers.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 调整单审核时传递的分录明细参数：分录、成本要素、成本子要素及调整金额。
 * Travels as JSON in the "CostAdjustDetailParms" operate option, so it keeps a public no-arg
 * constructor and getter/setter pairs.
 */
public class CostAdjustDetailParams implements Serializable {

    /**
     * Set explicitly so that Java serialization does not derive a version id from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 调整单分录id
     */
    private Long entryid;

    /**
     * 成本要素id
     */
    private Long costElementId;

    /**
     * 成本子要素id
     */
    private Long costSubElementId;

    /**
     * 调整金额
     */
    private BigDecimal adjustAmt;

    /**
     * Leaves every field null until a setter runs; a null adjustAmt stays null and is not turned
     * into zero.
     */
    public CostAdjustDetailParams() {
        super();
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public void setCostElementId(Long costElementId) {
        this.costElementId = costElementId;
    }

    public Long getCostSubElementId() {
        return costSubElementId;
    }

    public void setCostSubElementId(Long costSubElementId) {
        this.costSubElementId = costSubElementId;
    }

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }
}
