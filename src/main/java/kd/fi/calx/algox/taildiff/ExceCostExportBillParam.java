/*
 * Mutable holder for one call to the exception-cost summary bill service. TailDiffHandler fills
 * one instance per calculation entry, and ExceCostExportBillServiceFactory.buildServiceParams
 * copies its values into the map sent to the remote doService. No checks are made here. Primitive
 * fields default to 0 and reference fields to null, and the factory treats those defaults as "not
 * given" for its optional keys, so an unset value drops out of the map instead of being sent.
 */
package kd.fi.calx.algox.taildiff;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.calx.algox.constant.TailDiffAnomalyTypeEnum;

/**
 * 调用异常成本汇总生单入口的参数封装
 * <p>
 * 供 ExceCostExportBillServiceFactory 构建生单所需参数。
 *
 */
public class ExceCostExportBillParam {

    /** 核算组织 */
    private Long calOrgId;
    /** 核算方案 */
    private Long costAccountId;
    /** 期间 */
    private Long periodId;
    /** 过滤条件，用来限制上单 */
    private QFilter balanceFilter;
    /** 创建类型 */
    private String createType;
    /** 备注 */
    private String remark;
    /** 异常类型定义 */
    private TailDiffAnomalyTypeEnum anomalyType;
    /**
     * Forwarded under key sumType only when non-null, so an empty string is still sent.
     */
    private String sumType;
    /* 异常类型选择 需要拼接成字符串（exptype）在调用接口 */
    private String exptype;

    /** 核算范围 */
    private Long calRangeId;
    /** 物料ID集合 */
    private Set<Long> materialIds;

    /**
     * A value of 0 counts as unset, and the factory then leaves out periodYear and periodNumber.
     * TailDiffHandler splits an int period such as 202403 into 2024 and 3.
     */
    private int periodYear;
    private int periodNumber;
    /**
     * userId, currencyId and amtPrecision always go into the service map, so a default 0 is sent
     * as a real value rather than omitted.
     */
    private long userId;
    private long currencyId;
    /**
     * billType and bizType are left out of the map when null or empty. billType holds a bill type
     * id written as a decimal string.
     */
    private String billType;
    private String bizType;
    /**
     * Sent under the lowercase key amtprecision; TailDiffHandler takes it from the calculation
     * policy's currency.
     */
    private int amtPrecision;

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

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public QFilter getBalanceFilter() {
        return balanceFilter;
    }

    /**
     * Forwarded only when non-null; a null filter adds no balanceFilter key.
     */
    public void setBalanceFilter(QFilter balanceFilter) {
        this.balanceFilter = balanceFilter;
    }

    public String getCreateType() {
        return createType;
    }

    public void setCreateType(String createType) {
        this.createType = createType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public TailDiffAnomalyTypeEnum getAnomalyType() {
        return anomalyType;
    }

    public void setAnomalyType(TailDiffAnomalyTypeEnum anomalyType) {
        this.anomalyType = anomalyType;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public String getExptype() {
        return exptype;
    }

    public void setExptype(String exptype) {
        this.exptype = exptype;
    }

    public Long getCalRangeId() {
        return calRangeId;
    }

    /**
     * A null or 0 range is treated as unset; otherwise the factory wraps it in a one-element set
     * under calRangeIds.
     */
    public void setCalRangeId(Long calRangeId) {
        this.calRangeId = calRangeId;
    }

    public Set<Long> getMaterialIds() {
        return materialIds;
    }

    /**
     * The set is stored by reference, and the factory puts that same reference into the map, so
     * later changes to it are visible there too.
     */
    public void setMaterialIds(Set<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public int getPeriodYear() {
        return periodYear;
    }

    public void setPeriodYear(int periodYear) {
        this.periodYear = periodYear;
    }

    public int getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(int periodNumber) {
        this.periodNumber = periodNumber;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }
}
