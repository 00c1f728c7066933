/*
 * Holds one cost account's allocation scope for the current period, with an optional calculation
 * range: period bounds, the material filters and the allocation dimension keys and values.
 * DiffRateCalcService builds its opening balance filter from the period number, cost account,
 * calculation range and material set. It also passes the whole entry to the data factories it
 * creates. Collections are stored and returned by reference, so a change made through a getter
 * reaches the entry itself.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 差异分摊参数分录：一个成本账簿（及核算范围）在当前期间的分摊范围。
 * The entry travels inside DiffAllocParamter as JSON, so every field has a getter/setter pair.
 */
public class DiffAllocParamterEntry implements Serializable {

    /**
     * Serialization version; changing it makes entries serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 核算组织
     */
    private Long calOrgId;

    /**
     * 成本账簿
     */
    private Long costAccountId;

    /**
     * 成本账簿名称，用于提示信息
     */
    private String costAccountName;

    /**
     * 核算范围，0表示不区分核算范围
     */
    private Long calRangeId = 0L;

    /**
     * 期间id
     */
    private Long periodId;

    /**
     * 期间号：年 * 100 + 期，与余额表的period、endperiod比较
     */
    private int period;

    /**
     * 期间开始日期，与结束日期一起限定过账日期（含两端）
     */
    private Date startDate;

    /**
     * 期间结束日期
     */
    private Date endDate;

    /**
     * 本次分摊的物料，null或空表示不限物料
     */
    private Set<Object> matIdSet;

    /**
     * 负单价处理查询时使用的物料，空集合表示不限物料
     */
    private Set<Object> initMatIdSet = new HashSet<>(16);

    /**
     * 本次分摊的分摊维度值key（维度值排序拼接后的SHA-256），null或空表示不过滤
     */
    private Set<String> allocDimKeyCols;

    /**
     * 负单价重算的分摊维度值key
     */
    private Set<String> negativeAllocDimKeyCols;

    /**
     * 分摊维度值，每行为维度字段到值的映射
     */
    private List<Map<String, Object>> allocDimValsList = new ArrayList<>(16);

    /**
     * Leaves calRangeId at 0, initMatIdSet and allocDimValsList empty, and every other field null
     * or 0.
     */
    public DiffAllocParamterEntry() {
        super();
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public String getCostAccountName() {
        return costAccountName;
    }

    public void setCostAccountName(String costAccountName) {
        this.costAccountName = costAccountName;
    }

    public Long getCalRangeId() {
        return calRangeId;
    }

    /**
     * DiffRateCalcService adds no calculation range condition when this is null or not above 0.
     */
    public void setCalRangeId(Long calRangeId) {
        this.calRangeId = calRangeId;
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

    /**
     * Example: year Y, period 3 gives Y * 100 + 3, so periods order correctly with the < and >=
     * tests of the balance filter.
     */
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

    /**
     * The balance filter treats null and an empty set alike, as no material condition.
     */
    public Set<Object> getMatIdSet() {
        return matIdSet;
    }

    public void setMatIdSet(Set<Object> matIdSet) {
        this.matIdSet = matIdSet;
    }

    public Set<Object> getInitMatIdSet() {
        return initMatIdSet;
    }

    public void setInitMatIdSet(Set<Object> initMatIdSet) {
        this.initMatIdSet = initMatIdSet;
    }

    public Set<String> getAllocDimKeyCols() {
        return allocDimKeyCols;
    }

    public void setAllocDimKeyCols(Set<String> allocDimKeyCols) {
        this.allocDimKeyCols = allocDimKeyCols;
    }

    public Set<String> getNegativeAllocDimKeyCols() {
        return negativeAllocDimKeyCols;
    }

    public void setNegativeAllocDimKeyCols(Set<String> negativeAllocDimKeyCols) {
        this.negativeAllocDimKeyCols = negativeAllocDimKeyCols;
    }

    /**
     * Returns the live list, so rows a caller adds become part of this entry.
     */
    public List<Map<String, Object>> getAllocDimValsList() {
        return allocDimValsList;
    }

    public void setAllocDimValsList(List<Map<String, Object>> allocDimValsList) {
        this.allocDimValsList = allocDimValsList;
    }
}
