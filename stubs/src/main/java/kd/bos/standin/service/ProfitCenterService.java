// Stand-in for the host API: the cal app's profit center service.
package kd.bos.standin.service;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Whether the calculation organisations account by profit center: the cal app's organisation
 * parameter "enableprofitcenter" (bos_appparam of the cal app, view type 10), off when not set.
 */
public class ProfitCenterService {
    /** The cal app's id for its organisation parameters. */
    private static final String CAL_APP_ID = "/KIUHEXROK3D";

    public Map<Long, Boolean> batchEnableProfitCenter(Collection<?> calOrgIds) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        if (calOrgIds == null) {
            return result;
        }
        for (Object id : calOrgIds) {
            if (id == null) {
                continue;
            }
            Long orgId = Long.valueOf(id.toString());
            Object value = SystemParamServiceHelper.getAppParameter(CAL_APP_ID, "10", orgId, 0L, "enableprofitcenter");
            result.put(orgId, Boolean.TRUE.equals(value) || value != null && "true".equalsIgnoreCase(value.toString().trim()));
        }
        return result;
    }
}
