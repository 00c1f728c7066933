/*
 * Serializable holder for the cost books, period and materials of one balance recalculation, with
 * no logic of its own. Every field stays null until its setter is called, so consumers must handle
 * an unset period or book set.
 */
package kd.fi.calx.algox;

import java.io.Serializable;
import java.util.Set;

/**
 * 余额重算参数。
 * <p>
 * 出库核算按成本账簿调度余额重算任务时，以 JSON（SerializationUtils.toJsonString）放入任务参数 "param"，
 * 所以保持无参构造与成对的 getter/setter。
 */
public class BalanceReCalParams implements Serializable {

    private static final long serialVersionUID = 4410571342587766320L;

    /** 成本账簿ID集合 */
    private Set<Long> costAccColl;
    /** 会计期间ID */
    private Long period;
    /** 物料ID集合，为空表示账簿下全部物料 */
    private Set<Long> materialIdSet;

    public BalanceReCalParams() {
    }

    public Set<Long> getCostAccColl() {
        return costAccColl;
    }

    public void setCostAccColl(Set<Long> costAccColl) {
        this.costAccColl = costAccColl;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Set<Long> getMaterialIdSet() {
        return materialIdSet;
    }

    public void setMaterialIdSet(Set<Long> materialIdSet) {
        this.materialIdSet = materialIdSet;
    }
}
