/*
 * Reads application parameters for a cost org through SystemParamServiceHelper using fixed app
 * settings. getAppParam4Dyc caches both the value and a "looked up" marker in ThreadCache, so a
 * parameter missing in one thread is not queried again. getTailCostAdjustOutBillType falls back to
 * the common-setting bill type, caching that value per org and key.
 */
package kd.fi.calx.algox.helper;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ParamsHelper {

    /**
     * Not cached; every call goes to the parameter service.
     */
    public static Object getAppParam(long calOrg, String key) {
        return SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrg, 0L, key);
    }

    public static DynamicObject getTailCostAdjustOutBillType(long calOrg, String key) {
        String calOrgAndKey = "ParamsHelper.getTailCostAdjustOutBillType-" + calOrg + "-" + key;
        DynamicObject appParam4Dyc = getAppParam4Dyc(calOrg, key);
        // The fallback applies only when the parameter itself yields null.
        if (appParam4Dyc == null) {
            appParam4Dyc = (DynamicObject) ThreadCache.get(calOrgAndKey);
            if (appParam4Dyc == null) {
                appParam4Dyc = CommonSettingHelper.getCostAdjustOutBillType();
                if (appParam4Dyc != null) {
                    ThreadCache.put(calOrgAndKey, appParam4Dyc);
                }
            }
        }
        return appParam4Dyc;
    }

    public static DynamicObject getAppParam4Dyc(long calOrg, String key) {
        String calOrgAndKey = "ParamsHelper.getAppParam4Dyc-" + calOrg + "-" + key;
        String getCalOrgAndKey = "ParamsHelper.getAppParam4Dyc-get-" + calOrg + "-" + key;
        DynamicObject paramObj = (DynamicObject) ThreadCache.get(calOrgAndKey);
        Object isGetObj = ThreadCache.get(getCalOrgAndKey);
        Boolean isGet = isGetObj == null ? Boolean.FALSE : (Boolean) isGetObj;
        // Queries only when nothing is cached and no earlier attempt was made; the marker is
        // stored even when the result is null, so later calls in the same thread return null
        // without querying.
        if (paramObj == null && !isGet) {
            paramObj = (DynamicObject) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", calOrg, 0L, key);
            if (paramObj != null) {
                ThreadCache.put(calOrgAndKey, paramObj);
            }
            ThreadCache.put(getCalOrgAndKey, Boolean.TRUE);
        }
        return paramObj;
    }
}
