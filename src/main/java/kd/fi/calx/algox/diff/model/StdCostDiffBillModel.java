/*
 * Gives standard cost difference bills their own type while keeping every field and accessor of
 * the parent unchanged.
 */
package kd.fi.calx.algox.diff.model;

/**
 * 标准成本差异单的插入数据：表头、表头多语言、分录及分录明细，均为按插入字段顺序排列的值数组。
 * It holds the same arrays as a cost adjustment bill's insert data, keyed and counted the same
 * way, so it takes them from CostAdjustBillModel.
 */
public class StdCostDiffBillModel extends CostAdjustBillModel {

    private static final long serialVersionUID = 1L;

    public StdCostDiffBillModel() {
        super();
    }
}
