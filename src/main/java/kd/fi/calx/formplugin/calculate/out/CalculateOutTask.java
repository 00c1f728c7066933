/*
 * Scheduler task that runs one outbound calculation synchronously for an existing `cal_task` named
 * by the `taskid`, `calnumber` and `param` entries of `paramMap`. It skips work when the task
 * status is "A", "B" or "E", or when the helper reports the main task closed. Otherwise it marks
 * the task "B" with a fresh start time and `runat`, then runs the service chosen by calc model and
 * running mode. Any `Throwable` sets status "D"; every run that reaches the try block ends by
 * sending a message to the requesting user.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.MoveAvgIntimeCalculateOutService;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalculateOutHelper;

/**
 * 出库核算后台任务
 */
public class CalculateOutTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CalculateOutTask.class);

    @Override
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // The message is built before the try block so the finally block can send it whether the
        // run succeeds, skips or fails.
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(Long.valueOf(ctx.getUserId()));
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("出库核算", "CalculateOutCostPlugin_14", "fi-calx-algox"));

        String taskId = (String)paramMap.get("taskid");
        String calNumber = (String)paramMap.get("calnumber");
        // Loaded outside the try block, so if this load throws, no status change or message
        // follows.
        DynamicObject calTaskInfo = BusinessDataServiceHelper.loadSingle("cal_task", "id,starttime,runat,taskid,status",
            new QFilter("id", "=", Long.valueOf(taskId)).toArray());
        try {
            // 任务主单处于这些状态时不再计算
            String status = calTaskInfo.getString("status");
            // An early return still passes through finally, so the message is sent with only its
            // title and no content.
            if ("A".equals(status) || "B".equals(status) || "E".equals(status)) {
                return;
            }
            if (CalculateOutHelper.checkAndCloseSubTaskIfMainClosed(calNumber, calTaskInfo)) {
                return;
            }
            CalCulateOutParams param =
                JSONUtils.cast((String)paramMap.get("param"), CalCulateOutParams.class);

            // Success text is set before the calculation runs; the catch block overwrites it on
            // failure.
            msgInfo.setContent(ResManager.loadKDString("出库核算计算成功。", "CalculateOutCostPlugin_15", "fi-calx-algox"));

            // 更新主任务状态
            Long sysTaskId = calTaskInfo.getLong("taskid");
            DynamicObject schTask =
                QueryServiceHelper.queryOne("sch_task", "id,runat", new QFilter("id", "=", sysTaskId.toString()).toArray());
            calTaskInfo.set("starttime", TimeServiceHelper.now());
            // When no scheduler task is found, the existing `runat` is kept.
            if (schTask != null) {
                calTaskInfo.set("runat", schTask.getString("runat"));
            }
            // Saving status "B" before the calculation means a later run against the same record
            // returns at the status check above.
            calTaskInfo.set("status", "B");
            SaveServiceHelper.save(new DynamicObject[] {calTaskInfo});

            // 执行出库核算
            param.setCalNumber(calNumber);
            String calModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALC_MODEL, null);
            // Same service choice as the dispatcher, but calling the synchronous `calCulateOut`.
            if( ("A".equals(calModel) || "B".equals(calModel) ) && (0 != param.getRunningModeMap().get(AccountTypeEnum.MOVEDAVG_INTIME.getValue())) ) {
                MoveAvgIntimeCalculateOutService service = new MoveAvgIntimeCalculateOutService(taskId);
                service.calCulateOut(param);
            } else {
                // 普通月平均核算入口
                CalculateOutService service = new CalculateOutService(taskId);
                service.calCulateOut(param);
            }
        } catch (Throwable e) {
            String error = e.getLocalizedMessage();
            // Long error text is cut to its first 2000 characters, so a 2500-character message
            // keeps characters 0 to 1999; a null message is passed on as null.
            if (error != null && error.length() > 2000) {
                msgInfo.setContent(error.substring(0, 2000));
            } else {
                msgInfo.setContent(error);
            }
            logger.error("出库核算后台任务出现异常", e);
            // 更新为[任务异常]
            calTaskInfo.set("status", "D");
            SaveServiceHelper.save(new DynamicObject[] {calTaskInfo});
        } finally {
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }
}
