/*
 * Publishes partition tasks of the calx app that generate or update cost-record file data for one
 * cost account and period, taking every parameter from a GenDataContext. dispatch starts a task
 * without waiting, and for the "gen" operation first clears local files, server files and
 * file-info rows. dispatchBySync starts the generation scheme and then polls msbd_tasklog every
 * ten seconds until the subtasks succeed, fail, time out or are cancelled. Both paths build the
 * same parameter map through buildParam and differ only in the batch number passed as calnumber.
 */
package kd.fi.file.gen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.file.FileUtils;
import kd.mpscmm.msbd.partitiontask.PartitionTaskBuilder;

/**
 * 文件数据生成，<br/>
 * 发布分区任务<br/>
 *
 */
public class GenDataDispatcher {
    private GenDataContext context;

    public GenDataDispatcher(GenDataContext context) {
        this.context = context;
    }

    /**
     * 构建分区任务
     */
    protected PartitionTaskBuilder createBuilder() {
        return new PartitionTaskBuilder();
    }

    protected void sleepMillis(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * 异步执行物料分录数据抽取<br/>
     */
    public void dispatch(String operNumber) throws IOException {
        // 删除本地路径下所有文件
        String localFilePath = CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_LOCAL_FILE_PATH, null);// 读取本地文件路径
        // The current server time in milliseconds becomes calnumber, so each asynchronous run gets
        // its own batch number unless two runs start in the same millisecond.
        Long timestamp = TimeServiceHelper.now().getTime();
        Map<String, Object> params = buildParam(timestamp.toString());
        PartitionTaskBuilder builder = createBuilder();
        // Only "gen", matched without regard to case, wipes the previous output and runs the
        // generation scheme; every other operation number, "update" included, runs the update
        // scheme against the existing files.
        if("gen".equalsIgnoreCase(operNumber)){
            String deletePath = localFilePath ;
            // Clearing happens before the task is built, so a failed delete throws out of dispatch
            // and no task is published.
            clearData(deletePath, context.getCostAccountId(), context.getPeriodId());
            // 生成数据
            builder.setSchemeNumber("cal_genfiledata");
        }else{
            builder.setSchemeNumber("cal_updatebyfiledata");
        }
        builder.setParam(params);
        builder.setAppId("calx");
        // execute returns the main task id, which is dropped here, so the caller gets no signal
        // when the task completes.
        builder.build().execute();
    }

    /**
     * 同步执行物料分录数据抽取<br/>
     *
     * @param calnumber 计算批次
     */
    public String dispatchBySync(String calnumber) throws InterruptedException {
        //根据开始结束日期、核算业务单元、财务期间和生成大小材料树和分录行数
        Map<String, Object> params = buildParam(calnumber);
        // 生成数据
        PartitionTaskBuilder builder = createBuilder();
        builder.setSchemeNumber("cal_genfiledata");
        builder.setParam(params);
        builder.setAppId("calx");
        Long mainTaskId = builder.build().execute();
        return getTaskStatus(mainTaskId);
    }

    private String getTaskStatus(Long mainTaskId) throws InterruptedException {
        //获取当前任务状态（mainTaskId），通过任务状态判断任务是否结束；如果失败中断任务
        QFilter filter=new QFilter("maintasklogid","=", mainTaskId);
        filter.and("ismaintask","=",false);
        //任务状态：B、C、F、G表示任务处于处理中
        filter.and("taskstatus","in",new String[]{"B","C","F","G"});
        // Each count stands for one ten-second sleep, so the limit of 3600 allows about ten hours.
        int waitCount=0;//记录总等待时长，超过10小时失败
        //检查是否有执行中（B、C、F、G）的任务
        while (true){
            //判断用户是否取消任务
            Boolean isContinue =  CalDbParamServiceHelper.getBoolean(CalDbParamConstant.IS_CONTINUE);
            if(!isContinue || waitCount > 3600){
                //若用户已取消任务或等待超时，立即停止执行
                return "FAIL";
            }
            //判断是否存在执行中任务，不存在执行中任务则跳出检查
            DataSet taskData = QueryServiceHelper.queryDataSet(
                    "kd.fi.file.gen.GenDataDispatcher.dispatchBySync",
                    "msbd_tasklog", "id,taskstatus",
                    new QFilter[]{filter}, null,1);
            boolean hasPending = !taskData.isEmpty();
            taskData.close();
            if (hasPending){
                try {
                    sleepMillis(10000);
                    waitCount += 1;
                } catch (InterruptedException e) {
                    throw e;
                }
            }else{
                //判断是否存在执行失败任务，存在执行失败任务则跳出检查
                QFilter filter1=new QFilter("maintasklogid","=", mainTaskId);
                filter1.and("ismaintask","=",false);
                //任务状态：D、E表示任务处于失败
                filter1.and("taskstatus","in",new String[]{"D","E"});
                taskData = QueryServiceHelper.queryDataSet(
                        "kd.fi.file.gen.GenDataDispatcher.dispatchBySync",
                        "msbd_tasklog", "id,taskstatus",
                        new QFilter[]{filter1}, null,1);
                boolean hasFailed = !taskData.isEmpty();
                taskData.close();
                if (hasFailed) {
                    return "FAIL";
                }else{
                    //判断是否存在执行成功任务，存在执行成功任务则跳出检查
                    QFilter filter2=new QFilter("maintasklogid","=", mainTaskId);
                    filter2.and("ismaintask","=",false);
                    //任务状态：A表示任务处于成功
                    filter2.and("taskstatus","in",new String[]{"A"});
                    taskData = QueryServiceHelper.queryDataSet(
                            "kd.fi.file.gen.GenDataDispatcher.dispatchBySync",
                            "msbd_tasklog", "id,taskstatus",
                            new QFilter[]{filter2}, null,1);
                    boolean hasSucceeded = !taskData.isEmpty();
                    taskData.close();
                    // If no subtask is pending, failed or successful, for example before any are
                    // logged, the loop sleeps and checks again rather than reporting success.
                    if (hasSucceeded){
                        break;
                    }else{
                        sleepMillis(10000);
                        waitCount += 1;
                    }
                }
            }
        }
        return "SUCCESS";
    }

    /**
     * The keys must match what the partition main task reads: startdate and enddate are cast to
     * Long, periodid and period are parsed from toString, and batchmatsize and rowsize are cast to
     * Integer.
     */
    private Map<String, Object> buildParam(String calnumber) {
        Map<String, Object> params = new HashMap<>();
        params.put("startdate", context.getStartDate());
        params.put("enddate", context.getEndDate());
        params.put("costaccountid", context.getCostAccountId());
        params.put("periodid", context.getPeriodId());
        params.put("batchmatsize", context.getBatchmatsize());
        params.put("rowsize", context.getRowsize());
        params.put("period", context.getPeriod());
        params.put("calnumber", calnumber);
        return params;
    }

    /***
     * 清除数据
     * @param filePath 文件路径
     * @param costAccountId 核算业务单元
     * @param periodId 财务期间
     */
    private void clearData(String filePath, Long costAccountId, Long periodId) throws IOException {
        // 删除本地文件
        Path dir = Paths.get(filePath);
        // When the local directory is missing, the walk is skipped, but the server-file and record
        // deletes below still run.
        if (Files.exists(dir)) {
            // The walk includes dir itself, and reverse path order puts children before their
            // parents, so each directory is already empty when it is deleted. A failure is
            // rethrown unchecked and stops the remaining deletes.
            Files.walk(dir)
                    .sorted(Comparator.reverseOrder()) // 先删除子文件，再删除目录
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                        } catch (IOException e) {
                            throw new RuntimeException("Failed to delete file: " + path, e);
                        }
                    });
        }
        // 删除上传服务器文件
        FileUtils.deleteServerFile(costAccountId, periodId);
        // 删除服务器文件记录表
        String updateSql = "delete from t_cal_datafileinfo where fcostaccountid = ? and fperiodid = ?";
        Object[] param = new Object[]{costAccountId, periodId};
        DB.execute(new DBRoute("cal"), updateSql, param);
    }
}
