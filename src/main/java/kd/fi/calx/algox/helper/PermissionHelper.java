/*
 * Returns the organizations on which a user holds a given permission item for a form, checked
 * under the "cal" application. An all-organizations grant is returned as null instead of a full
 * list.
 */
package kd.fi.calx.algox.helper;

import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织权限帮助类
 */
public class PermissionHelper {

    private PermissionHelper() {
    }

    /**
     * 取用户在核算应用下某表单某权限项有权限的组织。
     *
     * @param userId       用户id
     * @param entityNumber 表单标识
     * @param permItemId   权限项id
     * @return 有权限的组织id；用户拥有全部组织权限时返回 null，调用方据此不加组织过滤
     */
    public static List<Long> getUserPermOrgs(Long userId, String entityNumber, String permItemId) {
        // The permission service is queried with the application's inner id, which is resolved
        // here from the app number "cal".
        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, entityNumber, permItemId);
        if (result.hasAllOrgPerm()) {
            return null;
        }
        return result.getHasPermOrgs();
    }
}
