/*
 * Reads and updates one diff allocation record: the one whose id is the parameter's report id, in
 * the calx_diffallocrecord entity. isFail only queries the record's status. The update methods
 * load the full record through loadRecord, change it and save it back, so each call is one read
 * and one save. A null report id makes every method a no-op, and isFail then answers false.
 */
package kd.fi.calx.algox.diff.helper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;

/**
 * 差异分摊记录帮助类：维护分摊记录（参数的reportId）的状态和执行信息。
 * The record status is "A" while running, "B" after success and "C" after a failure. Every batch of
 * a run writes into the same record, so a failure of one batch stays visible to the others.
 */
public class AllocRecordHelper {

    private static final String ENTITY_ALLOCRECORD = "calx_diffallocrecord";

    private static final String STATUS_FAIL = "C";

    private AllocRecordHelper() {
    }

    /**
     * 分摊记录是否已标记为失败。没有分摊记录时视为未失败。
     */
    public static boolean isFail(DiffAllocParamter param) {
        // Without a report id there is no record to read, so the run counts as not failed.
        if (param.getReportId() == null) {
            return false;
        }
        DynamicObject record = QueryServiceHelper.queryOne(ENTITY_ALLOCRECORD, "id,status",
                new QFilter("id", "=", param.getReportId()).toArray());
        // A missing record also counts as not failed, and any status other than C, including A and
        // B, returns false.
        return record != null && STATUS_FAIL.equals(record.getString("status"));
    }

    /**
     * 更新分摊记录状态，并记下更新时间
     *
     * @param param  分摊参数
     * @param status 状态：B成功，C失败
     */
    public static void updateAllocRecord(DiffAllocParamter param, String status) {
        // A null report id or a record that no longer exists makes the update a silent no-op.
        DynamicObject record = loadRecord(param);
        if (record == null) {
            return;
        }
        record.set("status", status);
        // The end time is stamped on every status change, so whichever update comes last sets it.
        record.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 为分摊记录添加一条执行信息，带上当前批次
     */
    public static void addAllocRecordEntry(DiffAllocParamter param, String message) {
        // Delegates with a one-item list, so a single message gets the same batch info and time
        // stamp as a list would.
        addAllocRecordEntry(param, Collections.singletonList(message));
    }

    /**
     * 为分摊记录添加执行信息，每条信息一行，带上当前批次
     */
    public static void addAllocRecordEntry(DiffAllocParamter param, List<String> messages) {
        DynamicObject record = loadRecord(param);
        if (record == null || messages == null || messages.isEmpty()) {
            return;
        }
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        // All messages of one call share this time stamp and the parameter's batch info, so they
        // read as one step of one batch.
        Date now = new Date();
        for (String message : messages) {
            DynamicObject entry = entrys.addNew();
            entry.set("batchinfo", param.getBatchInfo());
            entry.set("message", message);
            entry.set("createtime", now);
        }
        // The new entry rows are saved together with their record in a single save.
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    private static DynamicObject loadRecord(DiffAllocParamter param) {
        if (param.getReportId() == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(param.getReportId(), ENTITY_ALLOCRECORD);
    }
}
