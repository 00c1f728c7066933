/*
 * Starts an outbound cost calculation from the settings record `calOutDyc`, stamping one timestamp
 * that also serves as the calculation number. In the single path it saves a `cal_task` and then a
 * `cal_progress` tied to it, and starts an asynchronous service. It then writes the scheduler task
 * id, `runat` and progress id back onto the task. In the concurrent path it serialises two
 * parameter sets into a scheduler job that runs `CalculateOutPartitionTask`, and creates no
 * `cal_task` here. Call `setQuerySchemeId` before `dispatch`, and read `getCalTaskIds` and
 * `getTimestamp` only after it.
 */
package kd.fi.calx.formplugin.calculate.out;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.calx.algox.CalCulateOutParams;
import kd.fi.calx.algox.CalculateOutService;
import kd.fi.calx.algox.MoveAvgIntimeCalculateOutService;
import kd.fi.calx.algox.accounttype.AccountTypeEnum;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.helper.CalculateParamHelper;

/**
 * 出库核算任务调度器
 */
public class CalculateOutCostTaskDispatcher {

    /**
     * Settings record: `dispatch` reads `isconcurrency`, and the concurrent path reads
     * `concurrency`, `batchmatsize` and `batchrowsize`; it is also handed whole to the parameter
     * builder.
     */
    private final DynamicObject calOutDyc;

    /**
     * Null until `dispatch` runs; afterwards it holds the start time in milliseconds, reused as
     * the calculation number string and as a job parameter.
     */
    private Long timestamp;

    /**
     * Only the single-task path adds an id, so after a concurrent dispatch this list stays empty.
     */
    private List<String> calTaskIds = new ArrayList<>(16);

    /**
     * Stays 0 unless `setQuerySchemeId` is called before `dispatch`, since both paths read it
     * while building parameters.
     */
    private Long querySchemeId = 0L;

    public CalculateOutCostTaskDispatcher(DynamicObject calOutDyc) {
        this.calOutDyc = calOutDyc;
    }

    public void dispatch() {
        timestamp = TimeServiceHelper.now().getTime();
        Boolean isConcurrency = calOutDyc.getBoolean("isconcurrency");
        if (isConcurrency) {
            dispatchConcurrencyTask();
        } else {
            dispatchSingleTask();
        }
    }

    /**
     * 单任务调度
     */
    private void dispatchSingleTask() {

        // 1.生成主任务并保存到单据上
        CalCulateOutParams param = CalculateParamHelper.buildDistributedParam(false, false, calOutDyc, getQuerySchemeId());
        // The calculation number is the timestamp as text, for example 1700000000000 becomes
        // "1700000000000", the same value `createTask` stores in `calnumber`.
        param.setCalNumber(timestamp.toString());
        DynamicObject taskInfo = createTask(timestamp, param);
        String calTaskId = taskInfo.getString("id");
        // Progress is created after the task is saved because it is keyed by the saved task id.
        Object progressId = createProgress(calTaskId);

        // 2.出库核算
        // 双计算模式出库核算入口
        String calModel = CalDbParamServiceHelper.getString(CalDbParamConstant.CALC_MODEL, null);
        String sysTaskId;
        // The moving-average-in-time service is chosen only when the calc model is "A" or "B" and
        // the running mode for `MOVEDAVG_INTIME` is not 0; model "A" with mode 0, or any other
        // model, uses the ordinary service.
        if( ("A".equals(calModel) || "B".equals(calModel) ) && (0 != param.getRunningModeMap().get(AccountTypeEnum.MOVEDAVG_INTIME.getValue())) ) {
            MoveAvgIntimeCalculateOutService service = new MoveAvgIntimeCalculateOutService(calTaskId);
            sysTaskId = service.calCulateOutAsync(param);
        } else {
            // 普通月平均核算入口
            CalculateOutService service = new CalculateOutService(calTaskId);
            sysTaskId = service.calCulateOutAsync(param);
        }
        calTaskIds.add(calTaskId);

        // 3.回填任务状态
        DynamicObject schTask = QueryServiceHelper.queryOne("sch_task", "id,runat", new QFilter("id", "=", sysTaskId).toArray());
        taskInfo.set("taskid", sysTaskId);
        taskInfo.set("runat", schTask.getString("runat"));
        taskInfo.set("progress", progressId);
        // A second save of the same task record, now carrying the scheduler id, `runat` and the
        // progress record's key.
        SaveServiceHelper.save(new DynamicObject[] {taskInfo});
    }

    /**
     * 分布计算调度
     */
    private void dispatchConcurrencyTask() {

        // 1.创建计算参数
        CalCulateOutParams param = CalculateParamHelper.buildDistributedParam(false, true, calOutDyc, getQuerySchemeId());
        // The second builder flag is true here, unlike `oldParam` below, which is built the same
        // way as in the single path; both carry the same calculation number.
        param.setCalNumber(timestamp.toString());
        CalCulateOutParams oldParam = CalculateParamHelper.buildDistributedParam(false, false, calOutDyc, getQuerySchemeId());
        oldParam.setCalNumber(timestamp.toString());

        // 2.开启分布计算
        Integer concurrency = calOutDyc.getInt("concurrency");
        Integer batchmatsize = calOutDyc.getInt("batchmatsize");
        Integer batchrowsize = calOutDyc.getInt("batchrowsize");
        Map<String, Object> jobParams = new HashMap<>();
        // `JSONUtils.toString` can throw `IOException`; it is rethrown as `KDBizException`, so no
        // job is dispatched when serialising fails.
        try {
            jobParams.put("params", JSONUtils.toString(param));
            jobParams.put("oldparams", JSONUtils.toString(oldParam));
            jobParams.put("concurrency", concurrency.toString());
            jobParams.put("batchmatsize", batchmatsize.toString());
            jobParams.put("batchrowsize", batchrowsize.toString());
            // Unlike the other entries, the timestamp goes in as a `Long`; its string form is
            // stored separately under `calnumber`.
            jobParams.put("timestamp", timestamp);
            jobParams.put("calnumber", timestamp.toString());
            jobParams.put("isUpdateBalAtEnd", Boolean.TRUE);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }

        JobInfo job = new JobInfo();
        // 标题包含核算编号和操作人
        String OpName = ResManager.loadKDString("出库核算主任务“%1$s”，操作人“%2$s”。", "CalculateOutCostPlugin_21", "fi-calx-algox");
        // The job title is filled with the calculation number and the current user's name.
        OpName = String.format(OpName, timestamp.toString(), RequestContext.get().getUserName());
        job.setName( OpName  );
        job.setTaskDefineId("2TEFFDM0LS74");
        job.setJobType(CalculateParamHelper.getJobType());
        job.setParams(jobParams);
        job.setAppId("calx");
        job.setTaskClassname(CalculateOutPartitionTask.class.getCanonicalName());
        // The job runs as the requesting user and in the current language.
        job.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        job.setRunByLang(Lang.get());
        JobClient.dispatch(job);
    }

    /**
     * 生成主任务
     */
    private DynamicObject createTask(Long timestamp, CalCulateOutParams param) {
        // The task is saved with status "C" and task type "A", and the full parameters are stored
        // as JSON in `params_tag`.
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("cal_task");
        taskInfo.set("name", ResManager.loadKDString("出库核算", "CalculateOutCostPlugin_14", "fi-calx-algox"));
        taskInfo.set("starttime", TimeServiceHelper.now());
        taskInfo.set("creator_id", RequestContext.get().getUserId());
        taskInfo.set("status", "C");
        taskInfo.set("tasktype", "A");
        taskInfo.set("calnumber", timestamp);
        taskInfo.set("queryscheme", param.getQuerySchemeId());

        try {
            taskInfo.set("params_tag", JSONUtils.toString(param));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // Save returns an array; the task is then reloaded by primary key, so the caller edits and
        // saves the persisted record.
        taskInfo = ((DynamicObject[]) SaveServiceHelper.save(new DynamicObject[] {taskInfo}))[0];
        taskInfo = BusinessDataServiceHelper.loadSingle(taskInfo.getPkValue(), "cal_task");
        return taskInfo;
    }

    /**
     * 创建进度
     */
    private Object createProgress(String taskId) {
        DynamicObject progressInfo = BusinessDataServiceHelper.newDynamicObject("cal_progress");
        // Steps with source "A" are read in ascending `number` order; each becomes an entry with
        // status "D" and a sequence counted from 1, so three steps get seq 1, 2 and 3.
        QFilter q = new QFilter("source", "=", "A");
        try (DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_step", "id,number", q.toArray(), "number asc")) {
            int i = 1;
            for (Row row : dataSet) {
                DynamicObject entry = progressInfo.getDynamicObjectCollection("entry").addNew();
                entry.set("step", row.getLong("id"));
                // i 表示序号
                entry.set("seq", i);
                entry.set("status", "D");
                i++;
            }
        }
        progressInfo.set("taskid", taskId);
        SaveServiceHelper.save(new DynamicObject[] {progressInfo});
        // The saved progress record's key is returned, and the caller stores it in the task's
        // `progress` field.
        return progressInfo.getPkValue();
    }

    public List<String> getCalTaskIds() {
        return calTaskIds;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    public Long getQuerySchemeId() {
        return querySchemeId;
    }
}
