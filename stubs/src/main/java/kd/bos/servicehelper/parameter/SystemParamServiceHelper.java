// Stand-in for the host API: app parameters per org, kept in the bos_appparam rows (app, org, key, value, value type).
// A value typed "boolean", "int", "decimal" or "text" comes back as that Java type; a value typed
// with an entity name is the id of a basedata object and comes back as that object. No row: null.
package kd.bos.servicehelper.parameter;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;

public class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, Long actBookId, String key) {
        QFilter f = new QFilter("appid", "=", appId).and("org", "=", orgId).and("key", "=", key);
        DynamicObject[] rows = Orm.load("bos_appparam", f.toArray());
        if (rows.length == 0) {
            return null;
        }
        String value = rows[0].getString("value");
        String type = rows[0].getString("valuetype").trim();
        switch (type) {
            case "boolean":
                return Boolean.valueOf(value.trim());
            case "int":
                return Integer.valueOf(value.trim());
            case "decimal":
                return new BigDecimal(value.trim());
            case "text":
            case "":
                return value;
            default:
                return Orm.loadSingle(Long.valueOf(value.trim()), type);
        }
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return getAppParameter(param.getAppId(), param.getViewType(), param.getOrgId(), param.getActBookId(), key);
    }
}
