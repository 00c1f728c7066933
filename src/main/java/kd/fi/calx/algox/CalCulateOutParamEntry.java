/*
 * Holds the inputs for one outbound cost calculation unit: the cost account with its calc org,
 * system and policy ids, its current period, a calc range id and an optional material filter. Both
 * filling constructors reject an account that has no current period by throwing a KDBizException
 * with the account name. The first constructor loads the account and its period itself, while the
 * second takes both already loaded. A null material set means every material. joinMaterialIDs
 * widens the filter when more requests for the same unit arrive.
 */
package kd.fi.calx.algox;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

@JsonIgnoreProperties(
    ignoreUnknown = true
)
public class CalCulateOutParamEntry implements Serializable {
    private Long costAccountId;
    private Long periodId;
    private Long calOrgId;
    private Long calrangeId;
    private Long calPolicyId;
    private Long calSystemId;
    private Date startDate;
    private Date endDate;
    private int period;
    /**
     * Null means no material restriction, as isAllMaterial reports. The field also starts null on
     * the no-argument constructor, so such an entry covers all materials until setMaterialIdSet is
     * called.
     */
    private Set<Object> materialIdSet = null;

    public void setMaterialIdSet(Set<Object> materialIdSet) {
        this.materialIdSet = materialIdSet;
    }

    public CalCulateOutParamEntry() {
    }

    /**
     * Reads name, calorg, calsystem and calpolicy from cal_bd_costaccount by id, then asks
     * PeriodHelper for the current period. A null period stops construction before any period
     * field is set.
     */
    public CalCulateOutParamEntry(Long costAccountId, Long calrangeId, Set<Object> materialIdSet) {
        // 加载成本账簿信息
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingle(costAccountId, "cal_bd_costaccount", "name,calorg,calsystem,calpolicy");
        this.costAccountId = costAccount.getLong("id");
        this.calOrgId = costAccount.getDynamicObject("calorg").getLong("id");
        this.calSystemId = costAccount.getDynamicObject("calsystem").getLong("id");
        this.calPolicyId = costAccount.getDynamicObject("calpolicy").getLong("id");
        // 获取当前期间
        DynamicObject currentPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
        if(currentPeriod==null){
            String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”尚未结束初始化，无法参与出库核算。", "CalCulateOutParamEntry_3", "fi-calx-algox", new Object[0]), costAccount.getString("name"));
            throw new KDBizException(msg);
        }
        this.periodId = currentPeriod.getLong("id");
        this.startDate = currentPeriod.getDate("begindate");
        this.endDate = currentPeriod.getDate("enddate");
        // 核算期间
        period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
        this.calrangeId = calrangeId;
        this.materialIdSet = materialIdSet;
    }

    /**
     * Does the same work without any query, so the caller must pass an account carrying calorg,
     * calsystem and calpolicy references, and the period row it wants used.
     */
    public CalCulateOutParamEntry(DynamicObject costAccount, Long calrangeId, Set<Object> materialIdSet, DynamicObject currentPeriod) {
        this.costAccountId = costAccount.getLong("id");
        this.calOrgId = costAccount.getDynamicObject("calorg").getLong("id");
        this.calSystemId = costAccount.getDynamicObject("calsystem").getLong("id");
        this.calPolicyId = costAccount.getDynamicObject("calpolicy").getLong("id");
        if(currentPeriod==null){
            String msg = String.format(ResManager.loadKDString("成本账簿“%1$s”尚未结束初始化，无法参与出库核算。", "CalCulateOutParamEntry_3", "fi-calx-algox", new Object[0]), costAccount.getString("name"));
            throw new KDBizException(msg);
        }
        this.periodId = currentPeriod.getLong("id");
        this.startDate = currentPeriod.getDate("begindate");
        this.endDate = currentPeriod.getDate("enddate");
        // 核算期间
        period = currentPeriod.getInt("periodyear") * 100 + currentPeriod.getInt("periodnumber");
        this.calrangeId = calrangeId;
        this.materialIdSet = materialIdSet;
    }

    /**
     * There are three cases. An entry that already covers all materials stays that way. A null
     * argument widens this entry to all materials. Otherwise the ids are unioned into the stored
     * set, which is the very object handed to the constructor or setter, so the caller's set grows
     * too.
     */
    public void joinMaterialIDs(Set<Object> materialIdSet) {
        if (isAllMaterial()) {
            return;
        }

        if (materialIdSet == null) {
            this.materialIdSet = null;
            return;
        }

        this.materialIdSet.addAll(materialIdSet);
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public Long getCalPolicyId() {
        return calPolicyId;
    }

    public Long getCalSystemId() {
        return calSystemId;
    }

    public Set<Object> getMaterialIdSet() {
        return materialIdSet;
    }

    public boolean isAllMaterial() {
        return materialIdSet == null;
    }

    public Long getCalrangeId() {
        return calrangeId;
    }

    public void setCalrangeId(Long calrangeId) {
        this.calrangeId = calrangeId;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

}
