// Stand-in for the host API: loads whole entity objects (entries included) and creates new ones.
// The cache forms read the store like the others.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Orm;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.type(entityName));
    }

    /**
     * selectProperties is ignored and whole objects come back; the platform loads only the listed
     * properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.load(entityName, filters);
    }

    /**
     * orderBy is ignored too, whereas the platform sorts the result by it.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type.getName(), pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Orm.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return Orm.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Orm.loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = Orm.load(entityName, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(Orm.load(entityName, pks));
    }

    public static java.util.Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(Orm.load(entityName, filters));
    }

    private static java.util.Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        java.util.Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Orm.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return Orm.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }
}
