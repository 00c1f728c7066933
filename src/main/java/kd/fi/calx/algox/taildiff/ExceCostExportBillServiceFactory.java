/*
 * Bridges the handler to the remote service. callExportBill turns an ExceCostExportBillParam into
 * a key/value map, dispatches it by name to CalExceCostSummaryService.doService in the fi/cal
 * group, and folds the outcome into an ExceCostExportBillResult. The remote return value is
 * ignored, so a result only records whether the call threw. Only static methods are used.
 */
package kd.fi.calx.algox.taildiff;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 异常成本汇总单据生单工厂类
 * <p>
 * 负责通过 DispatchServiceHelper 调用 CalExceCostSummaryService 的 doService 方法来触发异常成本汇总单据的生成。
 *
 */
public class ExceCostExportBillServiceFactory {

    private static final Log logger = LogFactory.getLog(ExceCostExportBillServiceFactory.class);

    private static final String LOG_PREFIX = "TailDiffHandler_exceCostSummaryBillPlugin_web ";

    private ExceCostExportBillServiceFactory() {
        // 工厂类禁止实例化
    }

    /**
     * 调用异常成本汇总生单入口 doService
     *
     * @param param 构建好的参数对象
     * @return ExceCostExportBillResult 调用结果（粗粒度：仅 success/fail）
     */
    public static ExceCostExportBillResult callExportBill(ExceCostExportBillParam param) {
        // Map building sits inside the try, so an exception while building is turned into a fail
        // result instead of escaping.
        try {
            Map<String, Object> serviceParams = buildServiceParams(param);
            // 动态调用入口方法 doService(Map params)
            DispatchServiceHelper.invokeBizService(
                "fi",
                "cal",
                "CalExceCostSummaryService",
                "doService",
                new Object[]{serviceParams});
            // A success always carries no bill ids and an entry count of 0, so
            // TailDiffHandler.logResults reports zero bills and entries for every successful call.
            logger.info(LOG_PREFIX + "doService called successfully, exptype={}",
                param.getExptype());
            // 不解析入口方法的返回值，返回空成功结果
            return ExceCostExportBillResult.success(Collections.emptyList(), 0);
        } catch (Exception e) {
            logger.error(LOG_PREFIX + "doService call failed, exptype={}, error: {}",
                param.getExptype(), e.getMessage(), e);
            // Any Exception, including one from the dispatch, becomes a fail result that holds
            // only the message; the stack trace goes to the log above.
            return ExceCostExportBillResult.fail(e.getMessage());
        }
    }

    /**
     * 构建入口参数 Map
     */
    private static Map<String, Object> buildServiceParams(ExceCostExportBillParam param) {
        // Ids, userId, currencyId and amtprecision are always written, even when null or 0.
        Map<String, Object> params = new HashMap<>(16);
        params.put("calOrgId", param.getCalOrgId());
        params.put("costAccountId", param.getCostAccountId());
        params.put("periodId", param.getPeriodId());
        params.put("userId", param.getUserId());
        params.put("currencyId", param.getCurrencyId());
        params.put("amtprecision", param.getAmtPrecision());
        // Optional keys follow; 0, null or empty means the key is left out entirely rather than
        // sent blank.
        if (param.getPeriodYear() != 0) {
            params.put("periodYear", param.getPeriodYear());
        }
        if (param.getPeriodNumber() != 0) {
            params.put("periodNumber", param.getPeriodNumber());
        }
        if (param.getSumType() != null) {
            params.put("sumType", param.getSumType());
        }
        if (!StringUtils.isEmpty(param.getBizType())) {
            params.put("bizType", param.getBizType());
        }
        if (!StringUtils.isEmpty(param.getBillType())) {
            params.put("billType", param.getBillType());
        }
        if (param.getExptype() != null) {
            params.put("exptype", param.getExptype());
        }
        // The key is calRangeIds, so a single range id is wrapped in a set. For example, range 88
        // becomes {88}, while null or 0 adds no key.
        if (param.getCalRangeId() != null && param.getCalRangeId() != 0L) {
            Set<Long> calRangeIds = new HashSet<>();
            calRangeIds.add(param.getCalRangeId());
            params.put("calRangeIds", calRangeIds);
        }
        if (param.getMaterialIds() != null && !param.getMaterialIds().isEmpty()) {
            params.put("materialIds", param.getMaterialIds());
        }
        if (param.getBalanceFilter() != null) {
            params.put("balanceFilter", param.getBalanceFilter());
        }
        return params;
    }

}
