/*
 * Splits a cost record update into one partition per data file. It queries the calx_datafile ids
 * for the task's cost account and period, then returns one single-entry map per id.
 * UpdateCostRecordDataSubTask reads that id under the key "id".
 */
package kd.fi.file.update.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;

/**
 * 批量更新主任务分区参数
 */

public class UpdateCostRecordDataMainTask implements IPartitionTaskExecutor {

    private final static Log logger = LogFactory.getLog(UpdateCostRecordDataMainTask.class);

    @Override
    public List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> params,
                                                               Map<String, Object> taskParams) throws Exception {
        // costaccountid must already be a Long, while periodid is parsed from its string form, so
        // it may arrive as a String or any number.
        Long costAccountId = (Long)taskParams.get("costaccountid");
        Long periodId = Long.valueOf(taskParams.get("periodid").toString());
        QFilter qFilter = new QFilter("costaccount", "=", costAccountId);
        QFilter qFilter1 = new QFilter("period", "=", periodId);
        DataSet dataFiles =
            QueryServiceHelper.queryDataSet("kd.fi.file.entity.costrecorddata", "calx_datafile", "id",
                new QFilter[] {qFilter, qFilter1}, null);
        // No matching data file gives an empty list.
        List<Map<String, Object>> partitions = new ArrayList<>(100);
        try {
            for (Row row : dataFiles) {

                Map<String, Object> param = new HashMap<>(1);
                param.put("id", row.getLong("id"));

                partitions.add(param);
            }
        } finally {
            // Closing in finally releases the DataSet even when reading a row throws.
            dataFiles.close();
        }
        return partitions;
    }

}
