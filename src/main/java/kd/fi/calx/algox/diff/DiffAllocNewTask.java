/*
 * Runs one batch of difference allocation as a scheduled task and tells the current user the
 * outcome through the message center. If the database switch is off, it returns at once. Otherwise
 * it loads a DiffAllocParamter from the cal_taskparam record, sets the task id and retry flag,
 * runs DiffAllocServiceNew.alloc on a copy that carries the batch label, and on success sets
 * fstatus of that record to 'B'. The message is sent from finally whether alloc succeeds or fails,
 * and a failure is rethrown as KDBizException.
 */
package kd.fi.calx.algox.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.algox.util.JsonUtils;

public class DiffAllocNewTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(DiffAllocNewTask.class);

    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        // 入参批次号
        String batchInfo = (String)paramMap.get("batchInfo");
        logger.info("task's-currBatch:" + batchInfo + ":DiffAllocNewTask-ALL begin");
        // When the switch is off, the method returns before a message is built. No message is
        // sent, the parameter row is not updated, and the end log line is not written.
        boolean taskEnabled = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ISDO_DIFFALLOC_BY_TASK);
        if (!taskEnabled) { return; }
        MessageInfo msgInfo = new MessageInfo();
        List<Long> userList = new ArrayList();
        // The message goes only to the user running the task.
        userList.add(ctx.getCurrUserId());
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        msgInfo.setTitle(ResManager.loadKDString("差异分摊", "DiffAllocTask_1", "fi-calx-algox", new Object[0]));
        try {
            Long paramId = JsonUtils.jsonToObj(paramMap.get("paramid").toString(), Long.class);
            DynamicObject[] params = BusinessDataServiceHelper.load("cal_taskparam",
                    "param_tag", new QFilter[] {new QFilter("id", "=", paramId)});
            // The record must exist, because params[0] is read without a check.
            DiffAllocParamter param = SerializationUtils.fromJsonString(params[0].getString("param_tag"),
                    DiffAllocParamter.class);
            param.setTaskId(paramId);
            // Only the exact text "true" sets the retry flag; any other value leaves it as it was
            // after deserialization.
            if (paramMap.get("retry") != null
                    && "true".equals(paramMap.get("retry").toString())) {
                param.setRetry(Boolean.TRUE);
            }
            // The batch label is set on the copy returned by copy(Boolean.TRUE), and only that
            // copy is passed to alloc.
            DiffAllocParamter newParam = (DiffAllocParamter)param.copy(Boolean.TRUE);
            newParam.setBatchInfo(batchInfo);
            DiffAllocServiceNew service = new DiffAllocServiceNew();
            service.alloc(newParam);

            String msg = String.format(ResManager.loadKDString("差异分摊成功，%1$s批", "DiffAllocService_4", "fi-calx-algox",
                    new Object[0]), batchInfo);
            msgInfo.setContent(msg);
            // This update runs only if alloc returns normally. paramId is written into the SQL as
            // its decimal text.
            DB.execute(CommonUtils.getCalDBRouteKey(),
                    "update t_cal_taskparam set fstatus = 'B' where fid = " + paramId);
        } catch (Throwable e) {
            // Any Throwable, including errors, replaces the message content with the failure text
            // before it is rethrown with an empty ErrorCode.
            msgInfo.setContent(CommonUtils.getLogMessage(e));
            logger.error("差异分摊后台任务出现异常", e);
            throw new KDBizException(e, new ErrorCode("", ""), new Object[0]);
        } finally {
            // Because this runs in finally, exactly one message is sent per enabled run, with
            // either the success text or the failure text.
            MessageCenterServiceHelper.sendMessage(msgInfo);
            logger.info("task's-currBatch:" + batchInfo + ":DiffAllocNewTask-ALL end");
        }

    }
}
