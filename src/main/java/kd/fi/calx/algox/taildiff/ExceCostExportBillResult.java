/*
 * Outcome of one bill-service call, built through the static success and fail factories.
 * TailDiffHandler collects these, and logResults sums the bill ids and entry counts of successes
 * and counts the failures. Both factories leave costAdjustBillIds non-null, so size() can be
 * called without a null check unless the setter later stores null.
 */
package kd.fi.calx.algox.taildiff;

import java.util.Collections;
import java.util.List;

/**
 * 调用异常成本汇总生单入口的结果封装
 *
 */
public class ExceCostExportBillResult {

    /** 是否成功 */
    private boolean success;
    /** 生成的成本调整单ID列表 */
    private List<Long> costAdjustBillIds;
    /** 错误信息 */
    private String errorMsg;
    /** 生成的调整单分录数 */
    private int adjustEntryCount;

    /**
     * 创建成功结果
     *
     * @param costAdjustBillIds 生成的成本调整单ID列表
     * @param adjustEntryCount 分录数
     * @return 成功结果
     */
    public static ExceCostExportBillResult success(List<Long> costAdjustBillIds, int adjustEntryCount) {
        ExceCostExportBillResult result = new ExceCostExportBillResult();
        result.success = true;
        // A null list becomes an immutable empty list, so adding to the returned list throws
        // UnsupportedOperationException.
        result.costAdjustBillIds = costAdjustBillIds != null ? costAdjustBillIds : Collections.emptyList();
        result.adjustEntryCount = adjustEntryCount;
        return result;
    }

    /**
     * 创建失败结果
     *
     * @param errorMsg 错误信息
     * @return 失败结果
     */
    public static ExceCostExportBillResult fail(String errorMsg) {
        ExceCostExportBillResult result = new ExceCostExportBillResult();
        result.success = false;
        // Failures carry an empty list and an entry count of 0, so they add nothing when summed.
        // errorMsg may be null when the exception had no message.
        result.costAdjustBillIds = Collections.emptyList();
        result.errorMsg = errorMsg;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Long> getCostAdjustBillIds() {
        return costAdjustBillIds;
    }

    public void setCostAdjustBillIds(List<Long> costAdjustBillIds) {
        this.costAdjustBillIds = costAdjustBillIds;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getAdjustEntryCount() {
        return adjustEntryCount;
    }

    public void setAdjustEntryCount(int adjustEntryCount) {
        this.adjustEntryCount = adjustEntryCount;
    }
}
