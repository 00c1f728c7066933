/*
 * Records bills in the operation whitelist `cal_whitelist` without writing the same bill, entity
 * and operation twice. Input ids are de-duplicated, ids already stored for this entity and
 * operation are queried and removed, and one new record per remaining id is saved in a single
 * batch with a shared creation time.
 */
package kd.fi.calx.algox.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据操作白名单（cal_whitelist）。
 * <p>
 * 核算引擎已替单据完成某个操作要做的事（如差异单先按 updatebal 更新了余额）时，把单据记入该操作的白名单，
 * 之后执行该操作（如审核）时据此跳过已做过的处理。同一单据同一操作只记一次。
 */
public class WhiteListHelper {

    private static final String ENTITY = "cal_whitelist";

    private WhiteListHelper() {
    }

    /**
     * 把单据记入操作白名单。
     *
     * @param entityNumber 单据实体
     * @param billIds      单据id
     * @param operateKey   操作标识
     */
    public static void writeWhiteList(String entityNumber, List<Long> billIds, String operateKey) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // The set removes repeated ids in the input, so a list that holds the same id twice writes
        // at most one record.
        Set<Long> ids = new HashSet<>(billIds);
        // 已在白名单中的单据不再写
        QFilter filter = new QFilter("entityobject", "=", entityNumber);
        filter.and("operatekey", "=", operateKey);
        filter.and("billid", "in", ids);
        // Only `billid` is read, and try-with-resources closes the `DataSet` even if iteration
        // fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(WhiteListHelper.class.getName(), ENTITY, "billid",
                filter.toArray(), null)) {
            for (Row row : dataSet) {
                ids.remove(row.getLong("billid"));
            }
        }
        // When every bill is already listed, nothing is saved.
        if (ids.isEmpty()) {
            return;
        }
        Date now = TimeServiceHelper.now();
        List<DynamicObject> records = new ArrayList<>(ids.size());
        for (Long billId : ids) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("entityobject", entityNumber);
            record.set("billid", billId);
            record.set("operatekey", operateKey);
            record.set("createtime", now);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
