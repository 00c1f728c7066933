// Stand-in for the host API: deletes entity objects (with their entries) from the store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }
}
