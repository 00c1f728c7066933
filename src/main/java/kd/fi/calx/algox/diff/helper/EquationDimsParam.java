/*
 * Carries the cost account, period, date range, materials and dimension lists that
 * DynamicEquationDimsBuilder reads; fromDiffAllocParam fills it from an allocation parameter and
 * one of its entries.
 */
package kd.fi.calx.algox.diff.helper;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

/**
 * 需要用到的参数，用实体属性。
 * 提供一个fromDiffAllocParam的构造方法
 *
 */
public class EquationDimsParam implements Serializable {
    private static final long serialVersionUID = 1L;
    // DiffAllocParamterEntry
    private Long costAccountId;

    private Long calOrgId;

    private Long periodId;

    /**
     * Period number matched against the period field of balance rows. It is kept apart from
     * periodId, which selects group records and history periods.
     */
    private int period;

    /**
     * Start of the inclusive booking date range used when reading cost record entries, closed by
     * endDate.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Null or empty means no material condition is added to any query.
     */
    private Set<Object> matIdSet;

    // DiffAllocParamter
    private String allocDims;

    /**
     * Comma-separated field names. On their own they form the key of balance rows that match no
     * group component.
     */
    private String equationSetDims;

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Set<Object> getMatIdSet() {
        return matIdSet;
    }

    public void setMatIdSet(Set<Object> matIdSet) {
        this.matIdSet = matIdSet;
    }

    public String getAllocDims() {
        return allocDims;
    }

    public void setAllocDims(String allocDims) {
        this.allocDims = allocDims;
    }

    public String getEquationSetDims() {
        return equationSetDims;
    }

    public void setEquationSetDims(String equationSetDims) {
        this.equationSetDims = equationSetDims;
    }

    /**
     * The cost account, organization, period, dates and materials come from the entry, and the two
     * dimension lists come from the parameter. Nothing is checked or defaulted here.
     */
    public static EquationDimsParam fromDiffAllocParam(DiffAllocParamter allocParam, DiffAllocParamterEntry paramEntry) {
        EquationDimsParam param = new EquationDimsParam();
        param.setCostAccountId(paramEntry.getCostAccountId());
        param.setCalOrgId(paramEntry.getCalOrgId());
        param.setPeriodId(paramEntry.getPeriodId());
        param.setPeriod(paramEntry.getPeriod());
        param.setStartDate(paramEntry.getStartDate());
        param.setEndDate(paramEntry.getEndDate());
        param.setMatIdSet(paramEntry.getMatIdSet());
        param.setAllocDims(allocParam.getAllocDims());
        param.setEquationSetDims(allocParam.getEquationSetDims());

        return param;
    }
}
