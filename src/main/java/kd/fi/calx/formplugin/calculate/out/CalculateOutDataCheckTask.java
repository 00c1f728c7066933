/*
 * Runs one outbound costing data check as a scheduled background task and always leaves a finished
 * check result behind. execute reads three things from the task's parameter map: the main task id,
 * the check type and the JSON calculation parameters. It builds a per-range parameter map from a
 * CalOutDataRangeHolder through getCalOutRangeMap and setRangeMapValue, and calls the cal
 * service's doCalOutDataCheck remotely. Whatever happens, the finally block calls
 * finishCheckResult. That method loads or creates the result rows keyed by main task and check
 * task, sets them to status "B" and, if the run threw, records a failure entry.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalOutDataRangeHolder;

/**
 * 出库核算数据检查后台任务
 * <p>
 * Dispatched by the partitioned calculation before it runs (check task type "A", check items "D")
 * and by the timed task after it finished (type "B", items "E"). The check itself is done by the
 * data check service of the cost app. When it is over, the check result of the main task is
 * marked finished (status "B"), which is what the partitioned calculation waits for; a result row
 * is created if the service wrote none.
 */
public class CalculateOutDataCheckTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalculateOutDataCheckTask.class);

    /**
     * 出库核算前数据检查任务
     */
    private static final Long CHECKBEFORETASK_ID = 1228995490352290816L;

    /**
     * 出库核算后数据检查任务
     */
    private static final Long CHECKAFTERTASK_ID = 1234050040448761856L;

    /**
     * Result rows are found by checkplan, which holds the main task id, together with checktask,
     * which holds the check task id chosen in execute.
     */
    private static final String CHECK_RESULT_ENTITY = "cal_datacheck_result";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // String.valueOf lets the id arrive either as a number or as text; a missing key becomes
        // the text "null", and Long.valueOf then throws before the try block is entered.
        Long mainTaskId = Long.valueOf(String.valueOf(paramMap.get("maintaskid")));
        // "A" is the check before the calculation; every other type is the check after it.
        boolean isBeforeCheck = "A".equals(paramMap.get("checktasktype"));
        // The chosen id is passed to the service and also selects the result rows in
        // finishCheckResult.
        Long checkTaskId = isBeforeCheck ? CHECKBEFORETASK_ID : CHECKAFTERTASK_ID;
        // Stays false unless the try block throws; it decides whether a failure entry is written.
        boolean checkFailed = false;
        try {
            // params holds the calculation parameters as JSON text; a parse failure lands in the
            // catch and counts as a failed check.
            CalCulateOutParams param = JSONUtils.cast((String) paramMap.get("params"), CalCulateOutParams.class);
            // Only the item group of this check's type is taken; when the parameters carry no such
            // group, the service is not called and the result is finished without a failure entry.
            Map<Long, String> checkItems = param.getCheckItems().get(isBeforeCheck ? "D" : "E");
            if (checkItems != null) {
                CalOutDataRangeHolder holder = new CalOutDataRangeHolder(param);
                // The range map is built only when there are items to check.
                Map<String, Map<Integer, Object>> calOutRangeMap = getCalOutRangeMap(holder, param.isVoucherdutweightedavgat());
                // Arguments go positionally as range map, check items, main task id as text and
                // check task id; any exception thrown by the remote call is caught below.
                DispatchServiceHelper.invokeBizService("fi", "cal", "CalOutDataCheckService", "doCalOutDataCheck",
                        new Object[]{calOutRangeMap, checkItems, mainTaskId.toString(), checkTaskId});
            }
        } catch (Exception e) {
            // Every exception is logged and swallowed, so execute returns normally while the saved
            // result records the failure.
            checkFailed = true;
            logger.error("出库核算检查任务执行检查项微服务出错", e);
        } finally {
            // The result is always finished, so the calculation waiting on it never blocks.
            finishCheckResult(mainTaskId, checkTaskId, checkFailed);
        }
    }

    /**
     * Marks every result row of this main task and check task finished. When the service wrote no
     * row, one is created. A failed check run gets an entry in status "C", which the calculation
     * reads as not passed.
     */
    private void finishCheckResult(Long mainTaskId, Long checkTaskId, boolean checkFailed) {
        // Matches rows the service may already have written for this main task and check task.
        QFilter filter = new QFilter("checkplan", "=", mainTaskId);
        filter.and("checktask", "=", checkTaskId);
        DynamicObject[] results = BusinessDataServiceHelper.load(CHECK_RESULT_ENTITY, "id,checkplan,checktask,status,entryentity.entrystatus",
                filter.toArray());
        // With no row loaded, a new one is built with the same two keys so that a finished status
        // is saved anyway.
        if (results == null || results.length == 0) {
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(CHECK_RESULT_ENTITY);
            result.set("checkplan", mainTaskId);
            result.set("checktask", checkTaskId);
            results = new DynamicObject[]{result};
        }
        for (DynamicObject result : results) {
            // Every matching row is set to "B", including rows the service had left in another
            // status.
            result.set("status", "B");
        }
        // The failure entry goes to the first row only; with three loaded rows, all three become
        // "B" and only results[0] gets an entry in status "C".
        if (checkFailed) {
            DynamicObject failEntry = results[0].getDynamicObjectCollection("entryentity").addNew();
            failEntry.set("entrystatus", "C");
        }
        // One save writes both newly created and loaded rows.
        SaveServiceHelper.save(results);
    }

    /**
     * Same range map as the calculation hands to the check service. Only ranges in their cost
     * account's current period are kept, and index counts kept ranges only.
     */
    private Map<String, Map<Integer, Object>> getCalOutRangeMap(CalOutDataRangeHolder holder, boolean voucherdutweightedavgat) {
        // The outer key is the attribute name and the inner key is the kept range's index, so the
        // values of one range sit under the same index in every inner map.
        Map<String, Map<Integer, Object>> calOutRangeMap = new HashMap<>(16);
        // Advanced only for kept ranges: with ranges R1 current, R2 not current and R3 current, R1
        // gets index 0 and R3 index 1, leaving no gap.
        int index = 0;
        // Holder-wide flag, repeated under every index alongside the per-call
        // voucherdutweightedavgat flag.
        boolean isNeedCalculatedLater = holder.isNeedCalculatedLater();
        for (CalOutDataRangeHolder.CalOutRange range : holder.getCalOutRangeList()) {
            List<Set<Object>> materialSetList = range.getMaterialSetList();
            Long costAccountId = range.getCostAccountId();
            Long periodId = range.getPeriodId();
            // When no current period is returned for the cost account, the range is skipped as
            // well.
            Long crtPeriod = holder.getCurrentPeirod(costAccountId);
            //跳过非当前期
            if (crtPeriod == null || crtPeriod.compareTo(periodId) != 0) {
                continue;
            }
            Long calOrgId = range.getCalOrgId();
            Long calRangeId = range.getCalRangeId();
            Date startDate = range.getStartDate();
            Date endDate = range.getEndDate();
            Integer period = range.getPeriod();
            boolean isAllMaterial = range.isAllMaterial();

            setRangeMapValue(calOutRangeMap, "materialSetListMap", materialSetList, index);
            setRangeMapValue(calOutRangeMap, "calOrgIdMap", calOrgId, index);
            setRangeMapValue(calOutRangeMap, "calRangeIdMap", calRangeId, index);
            setRangeMapValue(calOutRangeMap, "costAccountIdMap", costAccountId, index);
            setRangeMapValue(calOutRangeMap, "startDateMap", startDate, index);
            setRangeMapValue(calOutRangeMap, "endDateMap", endDate, index);
            setRangeMapValue(calOutRangeMap, "periodMap", period, index);
            setRangeMapValue(calOutRangeMap, "periodIdMap", periodId, index);
            setRangeMapValue(calOutRangeMap, "isAllMaterialMap", isAllMaterial, index);
            setRangeMapValue(calOutRangeMap, "isNeedCalculatedLaterMap", isNeedCalculatedLater, index);
            setRangeMapValue(calOutRangeMap, "voucherdutweightedavgat", voucherdutweightedavgat, index);
            index++;
        }
        return calOutRangeMap;
    }

    private void setRangeMapValue(Map<String, Map<Integer, Object>> calOutRangeMap, String key, Object value, int index) {
        // The inner map is created on the first put for a key; null values are stored too, so
        // every key holds an entry for every kept index.
        calOutRangeMap.computeIfAbsent(key, k -> new HashMap<>(16)).put(index, value);
    }
}
