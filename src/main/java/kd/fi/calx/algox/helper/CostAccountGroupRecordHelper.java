/*
 * Wraps the refreshGroupRecordByTime and refreshGroupRecordByBizRecord methods of the fi/cal
 * business service behind DispatchServiceHelper, passing the sort flag. Each wrapper logs the
 * elapsed time measured around its service call.
 */
package kd.fi.calx.algox.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 刷新成本账簿的单据分组记录（cal_account_grouprecord）。
 * <p>
 * 分组记录由核算服务 CalGroupRecordService 维护。按时间刷新时，服务处理上次刷新以后变动的单据；
 * 按业务记录刷新时，重建指定成本账簿的分组。出库核算在计算前刷新并重新排序；差异分摊只要最新的分组，
 * 不重新排序。
 */
public class CostAccountGroupRecordHelper {

    private static final Log logger = LogFactory.getLog(CostAccountGroupRecordHelper.class);

    private static final String SERVICE = "CalGroupRecordService";

    private CostAccountGroupRecordHelper() {
    }

    /**
     * 按时间刷新分组记录，并重新排序。
     */
    public static void refreshGroupRecordByTime() {
        refreshByTime(true);
    }

    /**
     * 按时间刷新分组记录，不重新排序。
     */
    public static void refreshGroupRecordByTimeWithoutSort() {
        refreshByTime(false);
    }

    /**
     * 按业务记录重建指定成本账簿的分组记录，不重新排序。
     *
     * @param costAccountIds 成本账簿id
     */
    public static void refreshGroupRecordByBizRecordNoSort(Set<Long> costAccountIds) {
        // Null or empty input makes no service call and logs nothing.
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return;
        }
        long start = System.currentTimeMillis();
        DispatchServiceHelper.invokeBizService("fi", "cal", SERVICE, "refreshGroupRecordByBizRecord",
                new Object[] {new HashSet<>(costAccountIds), Boolean.FALSE});
        logger.info("refreshGroupRecordByBizRecordNoSort costAccountIds=" + costAccountIds + ", time="
                + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Shared by both time-based entry points, with sort passed boxed as the only argument.
     */
    private static void refreshByTime(boolean sort) {
        long start = System.currentTimeMillis();
        DispatchServiceHelper.invokeBizService("fi", "cal", SERVICE, "refreshGroupRecordByTime",
                new Object[] {Boolean.valueOf(sort)});
        logger.info("refreshGroupRecordByTime sort=" + sort + ", time=" + (System.currentTimeMillis() - start) + "ms");
    }
}
