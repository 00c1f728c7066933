package kd.fi.calx.algox.accounttype;

/**
 * 核算类型算法。
 *
 * The calculation functions first run calculateOut on every account type of a group, each inside
 * its own algo context, and only then afterAllCalculate on each of them.
 */
public interface IAccountType {

    /**
     * 计算一个核算范围内的出库成本
     */
    void calculateOut();

    /**
     * 所有计算结束后回写成本、生成调整单并写计算报告
     */
    void afterAllCalculate();
}
