/*
 * Pairs each create type code stored on cost adjustment and standard cost difference bills with a
 * localized description. The private static helpers load the descriptions through ResManager while
 * the constants are being constructed, so each text is resolved once at class initialization and
 * not on every lookup. getEnumDesc then finds a constant by its stored code.
 */
package kd.fi.calx.algox.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成本调整单（及标准成本差异单）的创建类型，值保存在单据头的 createtype。
 * <p>
 * getEnumDesc 用于出库核算报告中调整单分录的描述列。
 */
public enum CostAdjustBilCreateTypeEnum {
    /** 前期成本调整（追溯/前期调整生成） */
    PREV_ADJUST("V", getPrevAdjustDesc()),
    /** 出库核算差异调整 */
    DIFF_ADJUST("N", getDiffAdjustDesc()),
    /** 成组单据调整 */
    GROUP_BILL("F", getGroupBillDesc()),
    /** 标准成本差异 */
    STD_COST_DIFF("G", getStdCostDiffDesc()),
    /** 期初标准成本调整 */
    BEGIN_STD_ADJUST("C1", getBeginStdAdjustDesc()),
    /** 差异分摊 */
    DIFF_SHARE("W", getDiffShareDesc()),
    /** 标准成本调整 */
    STD_COST_ADJUST("WW-A5", getStdCostAdjustDesc());

    /**
     * The code as stored on the bill. getEnumDesc compares it case-sensitively, so "w" does not
     * match DIFF_SHARE.
     */
    private final String value;
    private final String desc;

    CostAdjustBilCreateTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Each helper reads one resource key from the fi-calx-algox project, and the Chinese text is
     * passed alongside it. The keys run from _0 to _6 in constant order.
     */
    private static String getPrevAdjustDesc() {
        return ResManager.loadKDString("前期成本调整", "CostAdjustBilCreateTypeEnum_0", "fi-calx-algox");
    }

    private static String getDiffAdjustDesc() {
        return ResManager.loadKDString("出库核算差异调整", "CostAdjustBilCreateTypeEnum_1", "fi-calx-algox");
    }

    private static String getGroupBillDesc() {
        return ResManager.loadKDString("成组单据调整", "CostAdjustBilCreateTypeEnum_2", "fi-calx-algox");
    }

    private static String getStdCostDiffDesc() {
        return ResManager.loadKDString("标准成本差异", "CostAdjustBilCreateTypeEnum_3", "fi-calx-algox");
    }

    private static String getBeginStdAdjustDesc() {
        return ResManager.loadKDString("期初标准成本调整", "CostAdjustBilCreateTypeEnum_4", "fi-calx-algox");
    }

    private static String getDiffShareDesc() {
        return ResManager.loadKDString("差异分摊", "CostAdjustBilCreateTypeEnum_5", "fi-calx-algox");
    }

    private static String getStdCostAdjustDesc() {
        return ResManager.loadKDString("标准成本调整", "CostAdjustBilCreateTypeEnum_6", "fi-calx-algox");
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据创建类型取描述。
     *
     * @param value 创建类型
     * @return 描述；未知或空的创建类型返回空串，与报告分录描述列的缺省值一致
     */
    public static String getEnumDesc(String value) {
        // Calls equals on the constant's code, never on the argument, so null falls through to the
        // empty string instead of throwing. For example, getEnumDesc("W") gives the 差异分摊 text and
        // getEnumDesc("X") gives "".
        for (CostAdjustBilCreateTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.desc;
            }
        }
        return "";
    }
}
