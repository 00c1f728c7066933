/*
 * For each calculation output entry whose org resolves to the diffadjust bill type, builds a
 * parameter object and asks the exception-cost summary service to generate bills. handleTailDiff
 * drives the flow. buildExptype turns the enabled-type string into codes once for all entries,
 * getCreateDiffBillType filters orgs, ExceCostExportBillServiceFactory.callExportBill makes each
 * call, and logResults writes a summary at the end. Entries are processed independently; a failure
 * in one is logged and the loop moves on.
 */
package kd.fi.calx.algox.taildiff;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.calx.algox.CalCulateOutParamEntry;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.ParamCache;
import kd.fi.calx.algox.constant.TailDiffAnomalyTypeEnum;
import kd.fi.calx.algox.function.CommonInfo;

/**
 * 期末余额异常处理器
 */
public class TailDiffHandler {

    private static final Log logger = LogFactory.getLog(TailDiffHandler.class);

    private static final String LOG_PREFIX = "TailDiffHandler_exceCostSummaryBillPlugin_web ";

    /**
     * 处理期末单边异常余额生单逻辑。
     * <p>
     * 1. 单据类型分叉：从参数缓存读取 creatediffbilltype，仅差异调整单 diffadjust 继续处理
     * 2. 通过 ExceCostExportBillServiceFactory 调用异常成本汇总服务的 doService() 方法，生成期末差异调整单据
     */
    public void handleTailDiff(CalCulateOutParams param, CommonInfo commonInfo, String expdiffbal) {

        // With no entries there is nothing to do, and expdiffbal is not even parsed.
        if (param == null || param.getEntrys() == null || param.getEntrys().isEmpty()) {
            logger.info(LOG_PREFIX + "no entries in CalCulateOutParams, skip");
            return;
        }
        // exptype is computed once and shared by every entry. An empty result means no anomaly
        // type is enabled, so no service call is made.
        String exptype = buildExptype(expdiffbal);
        if(exptype.isEmpty()){
            logger.info(LOG_PREFIX + "exptype is empty after parsing expdiffbal={}, skip", expdiffbal);
            return;
        }

        List<ExceCostExportBillResult> allResults = new ArrayList<>();

        for (Map.Entry<String, CalCulateOutParamEntry> mapEntry : param.getEntrys().entrySet()){
            CalCulateOutParamEntry entry = mapEntry.getValue();
            Long calOrgId = entry.getCalOrgId();
            Long costAccountId = entry.getCostAccountId();
            Long periodId = entry.getPeriodId();
            Long calRangeId = entry.getCalrangeId();
            Long calPolicyId = entry.getCalPolicyId();
            // 1. 从核算组织参数缓存读取单据类型标识
            String creatediffbilltype = getCreateDiffBillType(commonInfo, calOrgId);
            if (!"diffadjust".equals(creatediffbilltype)) {
                logger.info(LOG_PREFIX + "creatediffbilltype={} for calOrg={}, skip", creatediffbilltype, calOrgId);
                continue;
            }


            // 2. 调用生单入口
            try {
                ExceCostExportBillParam billParam = new ExceCostExportBillParam();
                billParam.setCalOrgId(calOrgId);
                billParam.setCostAccountId(costAccountId);
                billParam.setPeriodId(periodId);

                // The period is split by decimal digits: 202403 gives year 2024 and number 3.
                int period = entry.getPeriod();
                billParam.setPeriodYear(period / 100);
                billParam.setPeriodNumber(period % 100);

                billParam.setCreateType("N");
                billParam.setRemark(ResManager.loadKDString("期末余额出单生成", "TailDiffHandler_1", "fi-calx-algox"));

                // 区分不同的异常类型
                billParam.setExptype(exptype);
                //获取当前用户ID
                billParam.setUserId(RequestContext.get().getCurrUserId());
                // Currency id and amount precision come from the entry's calculation policy
                // record.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(calPolicyId, "cal_bd_calpolicy");
                DynamicObject currency = obj.getDynamicObject("currency");
                long currencyid = currency.getLong("id");
                billParam.setCurrencyId(currencyid);
                billParam.setAmtPrecision(currency.getInt("amtprecision"));

                // 获取业务类型和单据类型
                String biztype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
                    "10", calOrgId, 0L, "costsumbiztype");
                DynamicObject billtype = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D",
                    "10", calOrgId, 0L, "costsumbilltype");
                // If either the biz type or the bill type parameter is missing, both fall back
                // together: biz type "B" and the id of the bill type numbered
                // im_SalOutBill_STD_BT_S. A configured value is therefore ignored when its pair is
                // absent.
                if (biztype == null || billtype == null) {
                    // use default
                    billParam.setBizType("B");
                    QFilter q = new QFilter("number", "=", "im_SalOutBill_STD_BT_S");
                    Long bill = QueryServiceHelper.queryOne("bos_billtype", "id", q.toArray()).getLong("id");
                    billParam.setBillType(String.valueOf(bill));
                } else {
                    billParam.setBizType(biztype);
                    billParam.setBillType(String.valueOf(billtype.getLong("id")));
                }
                if(calRangeId!=null && calRangeId!= 0L){
                    billParam.setCalRangeId(calRangeId);
                }
                Set<Object> materialIdSet = entry.getMaterialIdSet();
                if (materialIdSet != null && !materialIdSet.isEmpty()) {
                    // CalCulateOutParamEntry.materialIdSet 的元素为 Object 类型，
                    // 期望转换为 Set<Long> 给 Service 层
                    Set<Long> materialIds = new HashSet<>();
                    // Long elements are kept as they are, and other Numbers go through longValue:
                    // Integer 7 gives 7 and BigDecimal 12.9 gives 12. Non-numeric elements are
                    // silently dropped; if all are dropped, no material ids are set and the
                    // factory omits the key.
                    for (Object matId : materialIdSet) {
                        if (matId instanceof Long) {
                            materialIds.add((Long) matId);
                        } else if (matId instanceof Number) {
                            materialIds.add(((Number) matId).longValue());
                        }
                    }
                    if (!materialIds.isEmpty()) {
                        billParam.setMaterialIds(materialIds);
                    }
                }
                // callExportBill catches its own exceptions, so anything reaching the catch below
                // comes from building the parameter above.
                ExceCostExportBillResult result = ExceCostExportBillServiceFactory.callExportBill(billParam);
                allResults.add(result);

                if (result.isSuccess()) {
                    logger.info(LOG_PREFIX + "doService called for calOrg={}, costAccount={}, period={}, calRange={}, exptype={}",
                            calOrgId, costAccountId, periodId, calRangeId, exptype);
                }
            } catch (Exception e) {
                // Entries that throw here are only logged. They are not added to allResults, so
                // the failure count in logResults does not include them.
                logger.error(LOG_PREFIX + "call failed for entry {} - {}", mapEntry.getKey(), e.getMessage());
            }
        }

        logResults(allResults);
    }

        /**
         * 将 expdiffbal 解析为以英文逗号分隔的异常类型编码串
         * @param expdiffbal
         * @return
         */
        private String buildExptype (String expdiffbal){
            // Blank or comma-only input such as " , ," returns "" without consulting the enum.
            if (expdiffbal == null || expdiffbal.trim().isEmpty() || expdiffbal.replace(",", "").trim().isEmpty()) {
                return "";
            }

            // 1. 把 expdiffbal 转成枚举集合
            Set<TailDiffAnomalyTypeEnum> enabledTypes = TailDiffAnomalyTypeEnum.fromCode(expdiffbal);
            // If no code in expdiffbal maps to an enum value, the result is also "", which makes
            // handleTailDiff skip every entry.
            if (enabledTypes.isEmpty()) {
                return "";
            }

            // 2. 只取code拼接成exptype，中间用英文逗号分隔
            StringBuilder sb = new StringBuilder();
            // Codes are joined in the set's iteration order. Null codes are skipped without
            // leaving an empty slot, because the separator is added only once something is already
            // in the builder.
            for (TailDiffAnomalyTypeEnum type : enabledTypes) {
                if (type.getCode() != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }

                    sb.append(type.getCode());
                }
            }
            return sb.toString();
        }

        /**
     * 从 CommonInfo 中的参数缓存读取核算组织级参数 creatediffbilltype。
     * 参数缺省或为空时默认使用 "diffadjust"（差异调整单）。
     */
    private String getCreateDiffBillType(CommonInfo commonInfo, Long calOrgId) {
        // Any failure while reading, including a non-String value failing the cast, falls back to
        // diffadjust, so a read error never causes an org to be skipped.
        try {
            ParamCache paramCache = commonInfo.getParamCache();
            if (paramCache == null) {
                return "diffadjust";
            }
            String value = (String) paramCache.getParamValue(calOrgId, "creatediffbilltype");
            if (value == null || value.isEmpty()) {
                return "diffadjust";
            }
            return value;
        } catch (Exception e) {
            logger.warn(LOG_PREFIX + "failed to read creatediffbilltype for calOrg={}, use default diffadjust", calOrgId);
            return "diffadjust";
        }
    }

    /**
     * 汇总日志输出调用结果。
     */
    private void logResults(List<ExceCostExportBillResult> allResults) {
        // Successful results from the factory hold no ids and 0 entries, so bill and entry totals
        // stay 0. Each fail result adds one to failCount, and its message is logged.
        int totalBills = 0;
        int totalEntries = 0;
        int failCount = 0;
        for (ExceCostExportBillResult result : allResults) {
            if (result.isSuccess()) {
                totalBills += result.getCostAdjustBillIds().size();
                totalEntries += result.getAdjustEntryCount();
            } else {
                failCount++;
                logger.warn(LOG_PREFIX + "export bill failed - {}", result.getErrorMsg());
            }
        }
        logger.info(LOG_PREFIX + "tail diff processing completed. Total bills={}, entries={}, failures={}",
            totalBills, totalEntries, failCount);
    }
}
