/*
 * Decides per grouped target row whether the row keeps its designated cost, and marks the price
 * source of all other rows as group cost. setCostpriceSourceByGroup calls
 * checkDisassemAdjustCostprice, so both apply one rule.
 */
package kd.fi.calx.algox.helper;

import kd.fi.calx.algox.accounttype.LocalRow;
import kd.fi.calx.algox.constant.CostPriceSourceTypeEnum;

/**
 * 成组单据（如拆卸、组装）目标单的取价来源处理。
 * <p>
 * 目标单指定了成本且未启用“覆盖指定成本”时，保留自己的指定成本，不参与源单成本的分配；
 * 其余目标单的成本来自成组计算，取价来源记为“成组成本”。
 */
public class CostPriceSourceTypeHelper {

    private CostPriceSourceTypeHelper() {
    }

    /**
     * 目标单是否保留自己的指定成本（不接受成组分配的成本）。
     *
     * @param row               目标单行
     * @param coverdesigoutcost 是否覆盖指定成本
     * @return 指定了成本且不覆盖时为 true
     */
    public static boolean checkDisassemAdjustCostprice(LocalRow row, boolean coverdesigoutcost) {
        // Designated and not covering gives true; designated but covering, or not designated at
        // all, gives false.
        return row.isDesignatedcost() && !coverdesigoutcost;
    }

    /**
     * 按成组结果设置目标单的取价来源类型：取成组成本的行记为“成组成本”，保留指定成本的行不变。
     *
     * @param row               已完成成组计算的目标单行
     * @param coverdesigoutcost 是否覆盖指定成本
     */
    public static void setCostpriceSourceByGroup(LocalRow row, boolean coverdesigoutcost) {
        // Rows that keep their designated cost are left untouched and keep whatever source type
        // they already had.
        if (!checkDisassemAdjustCostprice(row, coverdesigoutcost)) {
            row.setCostpriceSourceType(CostPriceSourceTypeEnum.GROUP_COST_SPECIFICATION.getValue());
        }
    }
}
