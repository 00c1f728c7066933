// Stand-in for the host API: org permissions: the orgs listed for a user in the perm_userorg rows. A user with no rows
// has permission in all orgs.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Orm;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static List<Long> getUserOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Orm.queryObjects("perm_userorg", "org", new QFilter("user", "=", userId).toArray(), "org", -1)) {
            orgs.add(row.getLong("org"));
        }
        return orgs;
    }

    /**
     * appId, entityNumber and permItemId are ignored; the platform checks that permission item.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        List<Long> orgs = getUserOrgs(userId);
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }
}
