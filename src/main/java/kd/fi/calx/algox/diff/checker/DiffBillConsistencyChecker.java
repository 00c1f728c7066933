/*
 * Checks that the standard-cost difference bills and the merged difference bills of one cost
 * account and period carry the same total adjustment amount. Each side is queried with the same
 * inclusive bookdate range and cost account, and summed into one BigDecimal. A mismatch raises a
 * KDBizException showing both totals.
 */
package kd.fi.calx.algox.diff.checker;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;

/**
 * @Description 差异单与合并差异单一致性校验工具类
 **/
public class DiffBillConsistencyChecker {

    /**
     * 校验调差单和差异合并单金额合计是否一致
     * @param paramEntry 核算组织参数
     */
    public static void checkConsistency(DiffAllocParamterEntry paramEntry) {
        // 明确未启用差异单合并时不校验
        Boolean isGroupDiffBill = CalDbParamServiceHelper.getBoolean("isgroupdiffbill", null);
        // Only an explicit false skips the check, so an unset (null) parameter still compares.
        if(Boolean.FALSE.equals(isGroupDiffBill)) {
            return;
        }

        // 1. 计算cal_stdcostdiffbill表中当前期间的差异单合计金额
        QFilter baseFilter = new QFilter("bookdate", ">=", paramEntry.getStartDate());
        baseFilter.and("bookdate", "<=", paramEntry.getEndDate());
        baseFilter.and("costaccount.id", "=", paramEntry.getCostAccountId());
        DataSet diffDs = QueryServiceHelper.queryDataSet("DiffBillConsistencyChecker", "cal_stdcostdiffbill",
                "entryentity.adjustamt as diff", new QFilter[]{baseFilter}, null);
        // Grouping on no fields yields a single total row. When there are no bills, or the sum is
        // null, the total stays zero.
        DataSet diffSumDs = diffDs.groupBy(new String[0]).sum("diff").finish();
        BigDecimal diffTotal = BigDecimal.ZERO;
        if (diffSumDs.hasNext()) {
            BigDecimal val = diffSumDs.next().getBigDecimal("diff");
            if (val != null) {
                diffTotal = val;
            }
        }

        // 2. 计算cal_costdiffgroupbill表中当前期间的合并单合计金额
        QFilter groupFilter = new QFilter("bookdate", ">=", paramEntry.getStartDate());
        groupFilter.and("bookdate", "<=", paramEntry.getEndDate());
        groupFilter.and("costaccount.id", "=", paramEntry.getCostAccountId());
        DataSet groupDs = QueryServiceHelper.queryDataSet("DiffBillConsistencyChecker", "cal_costdiffgroupbill",
                "adjustamt as diff", new QFilter[]{groupFilter}, null);
        DataSet groupSumDs = groupDs.groupBy(new String[0]).sum("diff").finish();
        BigDecimal groupTotal = BigDecimal.ZERO;
        if (groupSumDs.hasNext()) {
            BigDecimal val = groupSumDs.next().getBigDecimal("diff");
            if (val != null) {
                groupTotal = val;
            }
        }

        // 3. 比对两者是否一致，不一致则抛异常
        if (diffTotal.compareTo(groupTotal) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("差异单金额合计%1$s与合并单金额合计%2$s不一致，请检查数据。",
                    "DiffBillConsistencyChecker_0", "fi-calx-algox", new Object[0]), diffTotal.toPlainString(), groupTotal.toPlainString()));
        }
    }
}
