// Stand-in for the host API: numbers new bills: the entity's number prefix (from its name) and a sequence per entity.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /**
     * Ignores bill and orgId; the platform numbers by the entity's coding rule.
     */
    public static String getNumber(String entityName, DynamicObject bill, String orgId) {
        String seq = "standin_code_" + entityName.replaceAll("[^A-Za-z0-9_]", "_");
        Store.execute("CREATE SEQUENCE IF NOT EXISTS " + seq + " START WITH 1", null);
        long next = Store.query("SELECT NEXT VALUE FOR " + seq, null, rs -> {
            rs.next();
            return rs.getLong(1);
        });
        return entityName.toUpperCase() + "-" + String.format("%06d", next);
    }
}
