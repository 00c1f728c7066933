/*
 * Sends the outbound-accounting cost-update notification event to its subscribers, but only after
 * an enabled event and at least one enabled subscription to it are found. calDeliveryAccEventCall
 * builds one of two payload shapes: one payload per main cost account, taken from that account's
 * first range in the holder and carrying empty detail sets, or, in detail mode, one payload per
 * org@account batch of sale-out cost records built by getRecodedList. Each payload gets the task
 * start time from getTaskStartTime and is turned into JSON before it is triggered. Exceptions
 * raised while building or triggering payloads are logged and are not passed to the caller.
 */
package kd.fi.calx.algox.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CalOutDataRangeHolder;
import kd.fi.calx.algox.constant.CalDbParamConstant;

public class CustomEventCallHelper {

    /**
     * Event code used both by the activity check and by every trigger call below.
     */
    private static final String calDeliveryAccountingCode = "cal_delivery_accounting_notice";

    private static final Log logger = LogFactory.getLog(CustomEventCallHelper.class);

    /**
     * 出库核算成本更新通知事件
     *
     * @param holder     出库核算范围
     * @param isDetail   true表示按明细维度发送消息
     * @param recordIds  成本记录id集合
     * @param taskId     任务标识id
     */
    public static void calDeliveryAccEventCall(CalOutDataRangeHolder holder, boolean isDetail, Set<Long> recordIds, String taskId) {
        logger.info("出库核算成本更新通知事件进入");
        // 事件被禁用或者无活跃的订阅，不触发
        if (!getEvenIsActive(calDeliveryAccountingCode)) {
            logger.info("出库核算成本更新通知，当前事件已禁用或无活跃的订阅事件。");
            return;
        }
        // May be null when taskId is null, no task matches, or the id is not numeric; the payload
        // then carries a null costUpDateTime.
        Date taskStartTime = getTaskStartTime(taskId);
        try {
            if (!isDetail) {
                logger.info("出库核算核算成本记录达到阀值，按核算组织维度发送消息");
                // 每个核算账簿只取第一条核算范围
                Map<Long, CalOutDataRangeHolder.CalOutRange> map = new HashMap(16);
                for (CalOutDataRangeHolder.CalOutRange calOutRange : holder.getCalOutRangeList()) {
                    // putIfAbsent keeps the first range seen for each account; for example, two
                    // ranges for account 5 leave only the earlier one, so its dates alone are
                    // sent.
                    map.putIfAbsent(calOutRange.getCostAccountId(), calOutRange);
                }
                Set<Long> idSet = map.keySet();
                // 过滤账簿对应的主账簿
                QFilter filter = new QFilter("id", "in", idSet);
                // Accounts that are not main accounts drop out here, because only ids returned by
                // this query pass the contains check below.
                filter.and("ismainaccount", "=", true);

                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costaccount", "id", new QFilter[]{filter});

                Set<Long> ids = dynamicObjects.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                List<Map<String, Object>> param = new ArrayList<>();
                for (CalOutDataRangeHolder.CalOutRange value : map.values()) {
                    if (ids.contains(value.getCostAccountId())) {
                        // The capacity of 3 is only a sizing hint; the map grows to hold all ten
                        // keys.
                        Map<String, Object> valueMap = new HashMap(3);
                        valueMap.put("org", value.getCalOrgId());
                        valueMap.put("account", value.getCostAccountId());
                        valueMap.put("startDate", value.getStartDate());
                        valueMap.put("endDate", value.getEndDate());
                        valueMap.put("entityNumber", "cal_costrecord");
                        // Empty sets keep the payload keys the same as in detail mode, where these
                        // sets hold ids.
                        valueMap.put("materialId", Sets.newHashSet());
                        valueMap.put("bizObject", Sets.newHashSet());
                        valueMap.put("bizBillId", Sets.newHashSet());
                        valueMap.put("bizBillEntryId", Sets.newHashSet());
                        valueMap.put("costUpDateTime", taskStartTime);
                        param.add(valueMap);
                    }
                }
                for (Map<String, Object> paramMap : param) {
                    EventServiceHelper.triggerEventSubscribe(calDeliveryAccountingCode, JSONUtils.toString(paramMap));
                }
            } else {
                //  查询分录
                QFilter filter = new QFilter("id", "in", recordIds);
                filter.and("billtype.billformid", "=", "im_saloutbill");
                filter.and("costaccount.ismainaccount", "=", true);
                logger.info("出库核算核算成本记录未达到阀值，按明细维度发送消息，成本记录条数==>{}", recordIds.size());
                // 按核算组织+账簿分批组装参数
                Map<String, Map<String, Object>> recodedList = getRecodedList(filter);
                if (recodedList.isEmpty()) {
                    logger.info("出库核算成本通知查询核算成本记录为空，过滤条件==>{}", filter);
                } else {
                    //  key为核算组织@核算账簿@批次号，value为该批次的通知参数
                    for (Map.Entry<String, Map<String, Object>> recodeEntry : recodedList.entrySet()) {
                        String key = recodeEntry.getKey();
                        Map<String, Object> valueParam = recodeEntry.getValue();
                        // getRecodedList does not set the task time, so it is added to each batch
                        // here before serializing.
                        valueParam.put("costUpDateTime", taskStartTime);
                        logger.info("出库核算成本通知根据核算组织+账薄传递参数，参数key==>{}", key);
                        EventServiceHelper.triggerEventSubscribe(calDeliveryAccountingCode, JSONUtils.toString(valueParam));
                    }
                }
            }
        } catch (Exception e) {
            // An exception thrown by one trigger stops the remaining payloads from being sent, and
            // the method returns normally.
            logger.info("自定义事件调用失败,事件编码==>{},失败信息==>{}", calDeliveryAccountingCode, e);
        }
    }

    /**
     * 获取任务开始时间
     */
    private static Date getTaskStartTime(String taskId) {
        if (taskId == null) {
            return null;
        }
        try {
            // Long.valueOf throws on a non-numeric id; the catch below turns that into a null
            // start time.
            DynamicObject taskObj = QueryServiceHelper.queryOne("cal_task", "starttime", new QFilter[]{new QFilter("id", "=", Long.valueOf(taskId))});
            if (taskObj == null) {
                return null;
            }
            return taskObj.getDate("starttime");
        } catch (Exception e) {
            logger.info("查询出库核算任务开始时间失败，taskId==>{},失败信息==>{}", taskId,e);
            return null;
        }
    }

    /**
     * 获取按核算组织+账簿分批的通知参数
     *
     * @param filter 过滤条件
     * @return Map<核算组织@账簿@批次号, 通知参数>
     */
    private static Map<String, Map<String, Object>> getRecodedList(QFilter filter) {
        // Each row carries the header fields calorg, costaccount and period dates alongside the
        // entry fields material and bizbillentryid, so one record can contribute several rows.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_costrecord", "calorg,costaccount,period.begindate as begindate,period.enddate as enddate,billtype.billformid as billtype,bizbillid,entry.material as material,entry.bizbillentryid as bizbillentryid",
                new QFilter[]{filter});

        Map<String, Map<String, Object>> resultMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> dynamicMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Rows are grouped by org@account; the batch index is appended later to form the final
            // key.
            String key = dynamicObject.getString("calorg") + "@" + dynamicObject.getString("costaccount");
            dynamicMap.computeIfAbsent(key,s -> new ArrayList<>()).add(dynamicObject);
        }
        // The batch size comes from a database parameter and must be a positive integer for
        // Lists.partition to accept it.
        Integer patchSize = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COST_UPDATE_NOTICE_BATCHSIZE);
        for (Map.Entry<String, List<DynamicObject>> entry : dynamicMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            // 分批
            List<List<DynamicObject>> patchList = Lists.partition(value, patchSize);
            for (int i = 0; i < patchList.size(); i++) {
                Map<String, Object> param = new HashMap<>();
                List<DynamicObject> list = patchList.get(i);
                // Org, account and period dates come from the first row of the batch only; the
                // other rows add only to the id sets.
                DynamicObject dynamicObject = list.get(0);
                param.put("org", dynamicObject.getLong("calorg"));
                param.put("account", dynamicObject.getLong("costaccount"));
                param.put("startDate", dynamicObject.getDate("begindate"));
                param.put("endDate", dynamicObject.getDate("enddate"));
                param.put("entityNumber", "cal_costrecord");
                // Sets collapse ids that repeat across rows of the same batch, such as one
                // material on many entries.
                Set<Object> materialIds = new HashSet<>(list.size());
                Set<Object> bizObject = new HashSet<>(list.size());
                Set<Object> bizBillId = new HashSet<>(list.size());
                Set<Object> bizBillEntryId = new HashSet<>(list.size());
                for (DynamicObject object : list) {
                    materialIds.add(object.getLong("material"));
                    bizObject.add(object.getString("billtype"));
                    bizBillId.add(object.getLong("bizbillid"));
                    bizBillEntryId.add(object.getLong("bizbillentryid"));
                }

                param.put("materialId", materialIds);
                param.put("bizObject", bizObject);
                param.put("bizBillId", bizBillId);
                param.put("bizBillEntryId", bizBillEntryId);
                // The index restarts at 0 for each org@account group, so keys are unique only when
                // the group prefix is included.
                resultMap.put(entry.getKey() + "@" + i, param);
            }
        }

        return resultMap;
    }

    /**
     * 判断事件和订阅事件是否启用
     */
    private static boolean getEvenIsActive(String eventCode) {
        // The event is matched by its number and must have a true status before its subscriptions
        // are checked.
        QFilter filter = new QFilter("numberview", "=", eventCode);
        filter.and("status", "=", true);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("evt_event", "id", new QFilter[]{filter});
        if (dynamicObject == null) {
            return false;
        }
        QFilter subFilter = new QFilter("event", "=", dynamicObject.getLong("id"));
        subFilter.and("status", "=", true);
        // Returns true when at least one subscription with a true status references the found
        // event id.
        return QueryServiceHelper.exists("evt_subscription", new QFilter[]{subFilter});
    }

}
