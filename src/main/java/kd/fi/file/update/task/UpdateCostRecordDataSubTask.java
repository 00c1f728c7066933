/*
 * Runs one partition made by UpdateCostRecordDataMainTask, updating cost record data from the data
 * file whose id the partition carries.
 */
package kd.fi.file.update.task;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.file.gen.Data2DbByFileHelper;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;

/**
 * 批量更新子任务
 */

public class UpdateCostRecordDataSubTask  implements ISubTaskExecutor {
    private final static  Log log = LogFactory.getLog(UpdateCostRecordDataMainTask.class);
    @Override
    public void execute(Map<String, Object> params) throws Exception {
        Boolean isCalcByFile = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.DATA_FROM_FILE);
        // Each partition is a no-op unless the data-from-file parameter is on and the params hold
        // an id.
        if (!isCalcByFile || params.isEmpty() || params.get("id") == null) {
            return;
        }
        Long datafileid = (Long)params.get("id");
        Data2DbByFileHelper helper = new Data2DbByFileHelper();
        helper.updateCostRecordData(datafileid);
    }
}
