// Stand-in for the host API: saves entity objects to the store (with what the cal app fills in on saving).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.CalAppData;
import kd.bos.standin.Orm;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        CalAppData.fillAdjustEntryRanges(objects);
        Orm.save(objects);
        return objects;
    }
}
