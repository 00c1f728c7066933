/*
 * Ranks how closely a price scheme's scope matches, as a number where smaller wins; callers
 * compare getLevel values to keep the best match.
 */
package kd.fi.calx.algox.helper;

/**
 * 取价方案适用范围的优先级。
 * <p>
 * 级别越小优先级越高：核算组织+核算类型 优先于 仅核算类型，再优先于 仅核算组织，最后是未设置适用范围的保底方案。
 * 同一档中利润中心核算类型排在公司/集团/法人核算类型之前。DEFAULT_INIT 是分录尚未匹配任何方案时的初始值，
 * 比任何实际级别都低，所以第一次匹配到的方案总能替换它。
 */
public enum CostPriceLevel {
    /** 核算组织+核算类型（利润中心） */
    ORG_PROFIT_CENTER(1),
    /** 核算组织+核算类型（公司、集团、法人） */
    ORG_COMPANY_GROUP_LEGAL(2),
    /** 仅核算类型（利润中心） */
    NONE_PROFIT_CENTER(3),
    /** 仅核算类型（公司、集团、法人） */
    NONE_COMPANY_GROUP_LEGAL(4),
    /** 仅核算组织 */
    ORG_NONE(5),
    /** 未设置适用范围（保底策略） */
    EMPTY(6),
    /** 初始值，未匹配到任何方案 */
    DEFAULT_INIT(Integer.MAX_VALUE);

    /**
     * Compared numerically; DEFAULT_INIT uses Integer.MAX_VALUE, so any level added below that
     * still beats it.
     */
    private final int level;

    CostPriceLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
